/*
 * The start: runs the real MainActivity under Robolectric, the host, and does a user's actions read
 * from a file, one a line. The device's storage is the stand-in in stubs/storage, serving -Dfolder.
 * Its name does not end in Test, so `mvn test` runs it only when named:
 *   mvn -q test -Dtest=LorviRiaRun -Dfolder=DIR -Dactions=FILE
 * Actions: tap TEXT, pick [NAME], seek M:SS, wait MS, screen, shot FILE, back, rotate, stop, restart, crash.
 */
package com.lorviria.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import host.storage.ShadowDocumentsProviderQuery
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDocumentsProviderQuery::class])
class LorviRiaRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val host = LorviRiaHost(compose, File(System.getProperty("folder") ?: ".")).start()
        val actions = System.getProperty("actions")?.let { File(it).readLines() } ?: listOf("screen")
        for (line in actions.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val argument = line.substringAfter(' ', "").trim()
            val action = line.substringBefore(' ')
            if (action != "restart" && host.activity.isDestroyed) {
                println(CLOSED)
                continue
            }
            when (action) {
                "tap" -> if (!host.tap(argument)) println("  rien à toucher : « $argument »")
                "pick" -> if (host.pick(argument) == null) println("  aucun sélecteur ouvert")
                "seek" -> if (!host.seek(argument.split(':').fold(0L) { total, part -> total * 60 + part.toLong() } * 1000)) {
                    println("  aucun curseur à déplacer")
                }
                "wait" -> host.play(argument.toLong())
                "screen" -> screen(host)
                "shot" -> shot(host, File(argument))
                "back" -> if (!host.back()) println(CLOSED)
                "rotate" -> host.rotate()
                "stop" -> host.stop()
                "restart" -> host.restart()
                "crash" -> host.crash()
                else -> println("  action inconnue")
            }
        }
        host.close()
    }

    private fun screen(host: LorviRiaHost) {
        host.foreground()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            lines(root).forEach { println("  " + it.replace("\n", "\n    ")) }
        }
        val state = host.state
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

    private fun shot(host: LorviRiaHost, file: File) {
        host.foreground()
        val decor = host.activity.window.decorView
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

    private companion object {
        const val CLOSED = "  l'application est fermée ; « restart » la relance"
    }
}
