package dev.stave.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import dev.stave.data.SettingsStore
import dev.stave.ui.events.MessageHost
import dev.stave.ui.events.MessageSnackbar
import dev.stave.ui.events.UiEvents
import dev.stave.ui.browse.BrowseScreen
import dev.stave.ui.follow.FollowPicker
import dev.stave.ui.nowplaying.LocalPlaybackConfirm
import dev.stave.ui.nowplaying.NowPlayingScreen
import dev.stave.ui.output.OutputPicker
import dev.stave.ui.servers.ServersScreen
import dev.stave.ui.servers.ServersViewModel
import dev.stave.ui.settings.SettingsScreen
import dev.stave.ui.theme.StaveTheme
import dev.stave.ui.theme.staveTypography
import org.koin.core.Koin

private enum class Screen(val label: String) {
    Servers("Servers"), Browse("Browse"), NowPlaying("Now Playing"), Output("Output"), Follow("Follow Cast"), Settings("Settings"),
}

/** The one window's content: the screens as tabs, in the theme the settings choose, with the message host. */
@Composable
fun StaveApp(koin: Koin) {
    val settings: SettingsStore = remember { koin.get() }
    val family by settings.displayFontFamily.collectAsState()
    val scalePercent by settings.fontScalePercent.collectAsState()
    val display = if (family == "inter") FontFamily.SansSerif else FontFamily.Serif
    var screen by remember { mutableStateOf(Screen.Servers) }
    // A rescan's outcome is announced whichever tab is open.
    val servers: ServersViewModel = remember { koin.get() }
    val rescan by servers.rescanState.collectAsState()
    LaunchedEffect(rescan) { if (servers.claimOutcome(rescan)) rescan.description?.let(koin.get<UiEvents>()::post) }

    StaveTheme(staveTypography(serif = display, scale = scalePercent / 100f)) {
        Scaffold(snackbarHost = { MessageSnackbar(remember { koin.get<MessageHost>() }) }) { padding ->
            Surface(Modifier.fillMaxSize().padding(padding), color = MaterialTheme.colorScheme.background) {
                Column {
                    TabRow(selectedTabIndex = screen.ordinal) {
                        Screen.entries.forEach { s ->
                            Tab(selected = s == screen, onClick = { screen = s }, text = { Text(s.label) })
                        }
                    }
                    Box(Modifier.fillMaxSize()) {
                        when (screen) {
                            Screen.Servers -> ServersScreen(servers, settings)
                            Screen.Browse -> BrowseScreen(koin)
                            Screen.NowPlaying -> NowPlayingScreen(koin)
                            Screen.Output -> OutputPicker(koin)
                            Screen.Follow -> FollowPicker(koin)
                            Screen.Settings -> SettingsScreen(koin)
                        }
                    }
                }
                LocalPlaybackConfirm(koin)
            }
        }
    }
}
