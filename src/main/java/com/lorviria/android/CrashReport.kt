package com.lorviria.android

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Garde-fou contre les plantages.
 *
 * Deux sources, pour couvrir les deux cas :
 *  - le handler Java ([install]) écrit la trace des exceptions non attrapées,
 *    quel que soit le thread, puis les relance au handler précédent ;
 *  - `ApplicationExitInfo` (API 30+) relève ce que le handler ne voit pas :
 *    manque de mémoire, plantage natif ou gel (ANR).
 *
 * [consume] renvoie le rapport formaté (ou null s’il n’y en a pas) et
 * consomme les sources pour ne relever chaque événement qu’une fois.
 */
object CrashReport {

    /** Branche le handler Java. */
    fun install(context: Context) {
        val file = File(context.filesDir, "crash.txt")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // The file is overwritten, so only the last Java crash is kept. A write failure
                // must not stop the previous handler from running.
                file.writeText(
                    "Plantage (${thread.name}) :\n" +
                        error.stackTraceToString().take(6_000),
                )
            }
            // The previous handler is called last, after the trace is on disk, so the platform's
            // usual crash handling still happens.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Rapport formaté des plantages non lus, ou null. Consomme les sources. */
    fun consume(context: Context): String? {
        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
        val crash = File(context.filesDir, "crash.txt")
        // The file is deleted even if reading fails, so an unreadable file is never read again on
        // the next launch.
        val javaCrash = crash.takeIf { it.isFile }?.let { file ->
            runCatching { file.readText() }.getOrNull().also { file.delete() }
        }
        val exit = if (Build.VERSION.SDK_INT >= 30) exitReport(context) else null
        val sections = listOfNotNull(javaCrash, exit)
        return sections.takeIf { it.isNotEmpty() }
            ?.let { "$device\n\n${it.joinToString("\n\n")}" }
    }

    private fun exitReport(context: Context): String? {
        if (Build.VERSION.SDK_INT < 30) return null
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        val info = runCatching {
            // A pid of 0 means any process of this package, and a maximum of 1 keeps only the most
            // recent exit.
            am.getHistoricalProcessExitReasons(context.packageName, 0, 1)
        }.getOrNull()?.firstOrNull() ?: return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the latest exit record is fetched, and its timestamp is stored before the reason is
        // checked, so each exit is looked at once, even one with an unlisted reason. An equal or
        // older timestamp means it was already seen.
        if (info.timestamp <= prefs.getLong("seen", 0L)) return null
        prefs.edit().putLong("seen", info.timestamp).apply()

        val cause = when (info.reason) {
            ApplicationExitInfo.REASON_CRASH -> "Plantage"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "Plantage natif (lecteur/décodeur)"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "Fermée par manque de mémoire"
            ApplicationExitInfo.REASON_ANR -> "Gel (l’app ne répondait plus)"
            else -> return null
        }
        val trace = if (info.reason == ApplicationExitInfo.REASON_ANR) {
            runCatching {
                info.traceInputStream?.bufferedReader()?.use { it.readText() }
            }.getOrNull()?.let { raw ->
                // Le fil principal d’abord : c’est lui qui nous intéresse.
                val main = raw.indexOf("\"main\"")
                (if (main >= 0) raw.substring(main) else raw).take(5_000)
            }
        } else null
        // A null description still gives a line with the cause and empty text after the colon.
        return listOfNotNull("$cause : ${info.description ?: ""}", trace).joinToString("\n")
    }

    private const val PREFS = "crash-report"
}
