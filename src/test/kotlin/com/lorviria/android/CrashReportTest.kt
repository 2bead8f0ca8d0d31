package com.lorviria.android

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun exit(reason: Int, timestamp: Long) = shadowOf(context.getSystemService(ActivityManager::class.java))
        .addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp).setDescription("signal 11").build())

    @Test
    fun anUncaughtCrashIsWrittenOnceAndHandedOn() {
        val handed = mutableListOf<Throwable>()
        val process = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handed += error }
        CrashReport.install(context)
        Thread({ error("panne") }, "lecteur").apply { start() }.join()
        Thread.setDefaultUncaughtExceptionHandler(process)
        val report = CrashReport.consume(context)!!
        assertTrue(report, report.contains("Android 15\n\nPlantage (lecteur) :\njava.lang.IllegalStateException: panne"))
        assertEquals(listOf("panne"), handed.map { it.message })
        assertNull(CrashReport.consume(context))
    }

    @Test
    fun eachListedProcessExitIsReportedOnce() {
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 10)
        assertTrue(CrashReport.consume(context)!!.endsWith("\n\nPlantage natif (lecteur/décodeur) : signal 11"))
        assertNull(CrashReport.consume(context))
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 20)
        assertNull(CrashReport.consume(context))
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 15)
        assertNull(CrashReport.consume(context))
    }
}
