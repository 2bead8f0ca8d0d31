/*
 * Hosts the player's Compose screen in one activity, feeding the view model's state flow into the
 * UI and passing document-picker results back to it. On a fresh start it reads any stored crash
 * report and shows it in a dialog that can copy it to the clipboard. While playback runs it keeps
 * the screen on, and it hides or shows the system bars for fullscreen. When the state carries a
 * pending companion it asks for the song's folder or the companion file directly. Playback is
 * paused when the activity stops, except during a configuration change.
 */
package com.lorviria.android

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorviria.android.core.CompanionNames

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance, with its playback state and any pending
     * companion, survives activity recreation such as rotation.
     */
    private val model: PlayerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, recreations included, and always before the previous report is
        // consumed on the next line.
        CrashReport.install(applicationContext)
        // The previous crash report is only shown on a fresh start, not after recreation.
        val crash = if (savedInstanceState == null) CrashReport.consume(applicationContext) else null
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF68DCC5),
                    background = Color(0xFF10151E),
                    surface = Color(0xFF192230),
                ),
            ) {
                val state by model.state.collectAsStateWithLifecycle()
                // Seeded from crash, which is null after recreation, but rememberSaveable restores
                // the saved value then, so an open report dialog survives rotation and a dismissed
                // one stays gone.
                var crashReport by rememberSaveable { mutableStateOf(crash) }
                val clipboard = LocalClipboardManager.current
                // Saved across recreation; the LaunchedEffect below applies it to the new window
                // again.
                var fullscreen by rememberSaveable { mutableStateOf(false) }
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                    if (uri != null) model.importProject(uri)
                }
                // Launched with the pending file's uri as the initial location, so the tree picker
                // can open near the song.
                val companionFolderPicker = rememberLauncherForActivityResult(
                    ActivityResultContracts.OpenDocumentTree(),
                ) { tree ->
                    if (tree != null) model.useCompanionFolder(tree)
                }
                val directCompanionPicker = rememberLauncherForActivityResult(
                    ActivityResultContracts.OpenDocument(),
                ) { uri ->
                    if (uri != null) model.useSelectedCompanion(uri)
                }
                // Keyed on fullscreen, so it reruns on every toggle and on first composition after
                // recreation. The swipe behaviour lets the user reveal the bars briefly without
                // leaving fullscreen.
                LaunchedEffect(fullscreen) {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    if (fullscreen) controller.hide(WindowInsetsCompat.Type.systemBars())
                    else controller.show(WindowInsetsCompat.Type.systemBars())
                }
                // When playing changes, onDispose of the old effect runs before the new body, so a
                // clear is always followed by the flag matching the current state. Leaving
                // composition clears the flag, so it never outlives the screen.
                DisposableEffect(state.playing) {
                    if (state.playing) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }
                // Enabled only in fullscreen, so Back first leaves fullscreen and only the next
                // Back reaches the default handling.
                BackHandler(fullscreen) {
                    fullscreen = false
                }
                LorviRiaScreen(
                    state = state,
                    viewModel = model,
                    fullscreen = fullscreen,
                    onToggleFullscreen = { fullscreen = !fullscreen },
                    onPickFile = { picker.launch(arrayOf("*/*")) },
                )
                // Shown while crashReport is non-null. Copy, Fermer and an outside tap all set it
                // to null, which removes the dialog for good.
                crashReport?.let { report ->
                    AlertDialog(
                        onDismissRequest = { crashReport = null },
                        title = { Text("Un message technique") },
                        text = {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.verticalScroll(rememberScrollState()),
                            ) {
                                Text("Copiez ce rapport et envoyez-le pour corriger le problème.")
                                SelectionContainer {
                                    Text(report, fontSize = 11.sp)
                                }
                            }
                        },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(report))
                                    crashReport = null
                                },
                            ) { Text("Copier", fontSize = 18.sp) }
                        },
                        dismissButton = {
                            TextButton(onClick = { crashReport = null }) {
                                Text("Fermer", fontSize = 18.sp)
                            }
                        },
                    )
                }
                // A non-null pendingCompanion means a chosen file still needs its partner. Every
                // exit from this dialog goes through a view model call, which must clear or
                // replace it.
                val pending = state.pendingCompanion
                if (pending != null) {
                    AlertDialog(
                        onDismissRequest = model::cancelCompanionRequest,
                        title = { Text("Ajouter ce fichier", fontSize = 24.sp) },
                        text = {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.verticalScroll(rememberScrollState()),
                            ) {
                                Text(pending.name)
                                // A view model error replaces the default explanation, so the user
                                // sees why the last attempt failed.
                                Text(
                                    state.errorMessage ?: "Autorisez le dossier de cette chanson pour trouver automatiquement son fichier compagnon. Ensuite, choisir le MP3 ou le CDG suffira."
                                )
                                Text("Choisissez le dossier contenant les deux fichiers, puis « Utiliser ce dossier ».")
                                // Fallback to the folder route: picks the partner file itself,
                                // handled by useSelectedCompanion.
                                TextButton(
                                    onClick = { directCompanionPicker.launch(arrayOf("*/*")) },
                                ) { Text("Choisir le fichier compagnon", fontSize = 18.sp) }
                            }
                        },
                        confirmButton = {
                            TextButton(
                                onClick = { companionFolderPicker.launch(pending.uri) },
                            ) { Text("Choisir le dossier de la chanson", fontSize = 18.sp) }
                        },
                        dismissButton = {
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                                // The option to play without lyrics appears only when
                                // CompanionNames.extension yields exactly "mp3". For example, a
                                // pending "song.mp3" shows it, while a pending "song.cdg" offers
                                // only Annuler.
                                if (CompanionNames.extension(pending.name) == "mp3") {
                                    TextButton(onClick = model::openPendingMp3Alone) {
                                        Text("Continuer sans paroles", fontSize = 18.sp)
                                    }
                                }
                                TextButton(onClick = model::cancelCompanionRequest) {
                                    Text("Annuler", fontSize = 18.sp)
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    override fun onStop() {
        // A rotation also stops the activity, and isChangingConfigurations is true then, so
        // playback continues through recreation and pauses only on a real stop such as leaving the
        // app.
        if (!isChangingConfigurations) model.pause()
        super.onStop()
    }
}
