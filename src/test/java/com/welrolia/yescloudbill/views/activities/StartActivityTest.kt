/*
 * Checks that StartActivity, opened on a fresh Robolectric device with no sign-in stored, starts
 * LoginActivity next.
 */
package com.welrolia.yescloudbill.views.activities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @Test
    fun withNothingStoredOpensLogin() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // If nothing was started, next is null, and the line below throws rather than failing the
        // assertion.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
    }
}
