/*
 * The host's part of a user's session under Robolectric, shared by the launcher (LorviRiaRun) and the
 * tests: it starts the real MainActivity, serves a folder through the storage stand-in, answers the
 * pickers, taps controls, lets playback time pass, and stops, rotates or restarts the app.
 */
package com.lorviria.android

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import host.storage.FolderDocumentsProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

class LorviRiaHost(private val compose: ComposeTestRule, folder: File) {
    private val processHandler = Thread.getDefaultUncaughtExceptionHandler()
    lateinit var controller: ActivityController<MainActivity>
    private var stopped = false

    val activity: MainActivity get() = controller.get()
    val model: PlayerViewModel get() = ViewModelProvider(activity)[PlayerViewModel::class.java]
    val state: PlayerState get() = model.state.value

    init {
        // A view model factory kept from an earlier test would hold that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Infinite animations (progress, the CD+G frame loop) never let Compose's clock go idle: the
        // clock moves only with the playback time.
        compose.mainClock.autoAdvance = false
        FolderDocumentsProvider.register(folder)
    }

    /** A fresh start of the app. */
    fun start(): LorviRiaHost {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        stopped = false
        settle()
        return this
    }

    /** Brings a stopped activity back to the foreground. */
    fun foreground() {
        if (!stopped) return
        controller.restart().resume()
        stopped = false
        settle()
    }

    /**
     * Runs the main looper until no import is running any more and the player no longer prepares its
     * media (three minutes at most), then draws a frame, runs what that frame posted and draws again, so
     * that the screen shows the state as it is.
     */
    fun settle() {
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!state.importing || System.currentTimeMillis() > deadline) break
            Thread.sleep(20)
        }
        // The player's thread takes what was asked of it (a pause stops at this time), and the app hears
        // its answer, before time moves. A player preparing its media waits for its loading thread, which
        // reads in real time; a buffering position stands still, so time moves on in small steps until the
        // media or its error is there.
        while (true) {
            shadowOf(model.player.playbackLooper).idle()
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.player.run { isLoading && playbackState == Player.STATE_BUFFERING } || System.currentTimeMillis() > deadline) break
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
    }

    /** Taps the control that shows or is described by [text]; false when there is none. */
    fun tap(text: String): Boolean {
        foreground()
        val nodes = compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())
        if (nodes.fetchSemanticsNodes().isEmpty()) return false
        nodes.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle()
        return true
    }

    /** Moves the player's slider to [ms] as a finger does; false when there is none. */
    fun seek(ms: Long): Boolean {
        foreground()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        if (sliders.fetchSemanticsNodes().isEmpty()) return false
        sliders.onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(ms.toFloat()) }
        settle()
        return true
    }

    /**
     * Answers the picker that the app has just opened with [name], a path in the served folder (a file
     * for the document picker, a folder for the folder picker), or cancels it when [name] is empty.
     * Returns the intent that opened the picker, null when none was open.
     */
    fun pick(name: String): Intent? {
        foreground()
        val intent = shadowOf(activity).nextStartedActivityForResult?.intent ?: return null
        if (name.isEmpty()) {
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        } else {
            val uri = if (intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) FolderDocumentsProvider.treeUri(name)
            else FolderDocumentsProvider.documentUri(name)
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        settle()
        return intent
    }

    /** Taps the import button and picks [name]. */
    fun import(name: String) {
        tap("Importer une chanson")
        pick(name)
    }

    /** Lets [ms] milliseconds of playback time pass, in steps of 100 ms. */
    fun play(ms: Long) {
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

    /** Back; returns false when it closed the app. */
    fun back(): Boolean {
        foreground()
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        if (!activity.isFinishing) return true
        close()
        return false
    }

    fun rotate() {
        foreground()
        val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+port" else "+land")
        controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration)).visible()
        settle()
    }

    fun stop() {
        foreground()
        controller.pause().stop()
        stopped = true
        settle()
    }

    /** The app's process starts again: files and preferences stay, the activity and view model are new. */
    fun restart() {
        close()
        Thread.setDefaultUncaughtExceptionHandler(processHandler)
        start()
    }

    /** An uncaught exception on a background thread, as a fault would raise. */
    fun crash() {
        thread(name = "défaut") { throw IllegalStateException("Défaut simulé") }.join()
    }

    /** Ends the activity and its view model (the player is released). */
    fun close() {
        if (activity.isDestroyed) return
        if (!stopped) controller.pause().stop()
        controller.destroy()
        stopped = true
        shadowOf(Looper.getMainLooper()).idle()
    }
}
