/*
 * The start: runs the real MainActivity under Robolectric, the host, and does a user's actions read
 * from a file, one a line. The device's storage is the stand-in in stubs/storage, serving -Dfolder.
 * Its name does not end in Test, so `mvn test` runs it only when named:
 *   mvn -q test -Dtest=LorviRiaRun -Dfolder=DIR -Dactions=FILE
 * Actions: tap TEXT, pick [NAME], wait MS, screen, shot FILE, back, rotate, stop, restart, crash.
 */
package com.lorviria.android

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import host.storage.FolderDocumentsProvider
import host.storage.ShadowDocumentsProviderQuery
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDocumentsProviderQuery::class])
class LorviRiaRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val processHandler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var controller: ActivityController<MainActivity>
    private var stopped = false

    @Test
    fun run() {
        // Infinite animations (progress, the CD+G frame loop) never let Compose's clock go idle: the
        // clock moves only with the playback time below.
        compose.mainClock.autoAdvance = false
        FolderDocumentsProvider.register(File(System.getProperty("folder") ?: "."))
        val actions = System.getProperty("actions")?.let { File(it).readLines() } ?: listOf("screen")
        start()
        for (line in actions.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val argument = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "tap" -> tap(argument)
                "pick" -> pick(argument)
                "wait" -> play(argument.toLong())
                "screen" -> screen()
                "shot" -> shot(File(argument))
                "back" -> back()
                "rotate" -> rotate()
                "stop" -> stop()
                "restart" -> restart()
                "crash" -> crash()
                else -> println("  action inconnue")
            }
        }
        close()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        stopped = false
        settle()
    }

    private fun model() = ViewModelProvider(controller.get())[PlayerViewModel::class.java]

    private fun foreground() {
        if (stopped) controller.restart().resume()
        stopped = false
    }

    /** Runs the main looper until no import is running any more. */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 180_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (model().state.value.importing && System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(text: String) {
        foreground()
        val nodes = compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())
        if (nodes.fetchSemanticsNodes().isEmpty()) {
            println("  rien à toucher : « $text »")
            return
        }
        nodes.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Answers the picker that the app has just opened; a name picks that file or folder, none cancels. */
    private fun pick(name: String) {
        foreground()
        val activity = controller.get()
        val intent = shadowOf(activity).nextStartedActivityForResult?.intent
        if (intent == null) {
            println("  aucun sélecteur ouvert")
            return
        }
        if (name.isEmpty()) {
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        } else {
            val uri = if (intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) FolderDocumentsProvider.treeUri(name)
            else FolderDocumentsProvider.documentUri(name)
            println("  $uri")
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        settle()
    }

    /** Lets [ms] milliseconds of playback time pass, in steps of 100 ms. */
    private fun play(ms: Long) {
        settle()
        var left = ms
        while (left > 0) {
            val step = minOf(100L, left)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(step)
            Thread.sleep(5)
            left -= step
        }
        settle()
    }

    private fun screen() {
        foreground()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            lines(root).forEach { println("  " + it.replace("\n", "\n    ")) }
        }
        val state = model().state.value
        println("  (position ${state.positionMs} ms / ${state.durationMs} ms, lecture ${if (state.playing) "en cours" else "arrêtée"})")
    }

    /** Texts in the screen's order; a control is shown as [text], disabled as [text]⁻. */
    private fun lines(node: SemanticsNode): List<String> {
        val text = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        ).firstOrNull()
        val own = when {
            text == null -> null
            SemanticsActions.OnClick in node.config ->
                "[$text]" + if (SemanticsProperties.Disabled in node.config) "⁻" else ""
            else -> text
        }
        val children = if (own != null && SemanticsActions.OnClick in node.config) emptyList() else node.children.flatMap(::lines)
        return listOfNotNull(own) + children
    }

    private fun shot(file: File) {
        foreground()
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Dialogs live in windows of their own: drawn centred over the dimmed activity, as they stand.
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.map(windows::getRootView).filter { it !== decor && it.isShown }.forEach { dialog ->
            canvas.drawARGB(120, 0, 0, 0)
            canvas.save()
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun back() {
        foreground()
        controller.get().onBackPressedDispatcher.onBackPressed()
        settle()
        if (controller.get().isFinishing) {
            controller.pause().stop().destroy()
            println("  l'application est fermée ; « restart » la relance")
        }
    }

    private fun rotate() {
        foreground()
        val landscape = controller.get().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+port" else "+land")
        controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration)).visible()
        settle()
    }

    private fun stop() {
        foreground()
        controller.pause().stop()
        stopped = true
        settle()
    }

    /** The app's process starts again: files and preferences stay, the activity and view model are new. */
    private fun restart() {
        close()
        Thread.setDefaultUncaughtExceptionHandler(processHandler)
        start()
    }

    private fun crash() {
        thread(name = "défaut") { throw IllegalStateException("Défaut simulé par le lanceur") }.join()
    }

    private fun close() {
        if (controller.get().isDestroyed) return
        if (!stopped) controller.pause().stop()
        controller.destroy()
        stopped = true
        shadowOf(Looper.getMainLooper()).idle()
    }
}
