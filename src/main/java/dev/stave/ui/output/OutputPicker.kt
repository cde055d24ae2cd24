package dev.stave.ui.output

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.koin.core.Koin

@Composable
fun OutputPicker(koin: Koin) {
    Text("OutputPicker")
}
