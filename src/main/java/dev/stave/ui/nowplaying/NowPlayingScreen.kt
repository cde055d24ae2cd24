package dev.stave.ui.nowplaying

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.koin.core.Koin

@Composable
fun NowPlayingScreen(koin: Koin) {
    Text("NowPlayingScreen")
}
