/*
 * Checks the crash path end to end: a thrown error is saved as a text report and the app is
 * relaunched at StartActivity, then the next MainActivity uploads that report to the test server
 * and clears it. `crash` calls the installed default handler directly, with process exit blocked.
 */
package com.welrolia.yescloudbill.utils

import android.content.Intent
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.activities.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

/** A crash is stored and the app restarts; the next MainActivity sends the report to the server. */
@RunWith(RobolectricTestRunner::class)
class UncaughtExceptionHandlerTest {
    @Before
    fun setUp() = TestApp.reset()

    /** The handler ends the process after restarting, as on a device; here that would end the test JVM, so exit is refused. */
    private fun crash(error: Throwable) {
        // The empty checkPermission allows everything else; only checkExit throws, so the
        // handler's exit call ends in a SecurityException.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit refused in the test")
        })
        try {
            // Relies on a default handler already being installed; if there is none, `!!` fails
            // with a NullPointerException.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        } finally {
            // Runs even when the handler throws, so no later test keeps the exit block.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun aCrashIsStoredAndTheNextMainActivitySendsIt() {
        TestApp.signIn()
        crash(IllegalStateException("till drawer jammed"))
        val report = SharedPrefManager.getString("error_report", "")
        // The report is passed as the failure message, so a failed check prints the stored text.
        assertTrue(report, report.contains("till drawer jammed") && report.contains("Shop ID: 1"))
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(StartActivity::class.java.name, restart?.component?.className)
        // The restart intent must carry the clear-task bit, so StartActivity starts in a fresh
        // task.
        assertTrue(restart!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val sent = TestApp.server.store.errorReports
        // The upload happens off the test thread, so the list is polled.
        TestApp.waitUntil { sent.isNotEmpty() }
        assertTrue(sent[0].get("error").asString.contains("till drawer jammed"))
        assertEquals(1, sent[0].get("shop_id").asInt)
        // Once sent, the stored report reads as empty, so a later MainActivity has nothing to send
        // again.
        assertEquals("", SharedPrefManager.getString("error_report", ""))
    }
}
