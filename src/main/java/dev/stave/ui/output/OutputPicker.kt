package dev.stave.ui.output

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.stave.cast.CastIntegration
import dev.stave.upnp.UpnpServiceHolder
import dev.stave.upnp.renderer.RendererCoordinator
import kotlinx.coroutines.launch
import org.koin.core.Koin

/** Where playback goes: this computer, a UPnP renderer or a Cast device; picking one moves the queue there. */
@Composable
fun OutputPicker(koin: Koin) {
    val coordinator = remember { koin.get<RendererCoordinator>() }
    val renderers by remember { koin.get<UpnpServiceHolder>() }.renderers.collectAsState()
    val castDevices by remember { koin.get<CastIntegration>() }.devices.collectAsState()
    val active by coordinator.activeRemoteUdn.collectAsState()
    val scope = rememberCoroutineScope()
    val outputs = listOf<Pair<String?, String>>(null to "This computer") +
        renderers.map { it.udn to it.friendlyName } +
        castDevices.map { "${RendererCoordinator.CAST_UDN_PREFIX}${it.id}" to "${it.friendlyName} (Cast)" }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Output", style = MaterialTheme.typography.headlineSmall)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(outputs, key = { it.first ?: "" }) { (udn, name) ->
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { coordinator.pick(udn) } },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RadioButton(selected = udn == active, onClick = { scope.launch { coordinator.pick(udn) } })
                    Text(name, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
