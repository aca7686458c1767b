package com.welrolia.yescloudbill

import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import backend.BackendServer
import backend.Store
import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.ShopProfile
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Shared by the tests: one backend replacement for the test JVM (the app caches its
 * ApiService), a fresh seed for each test, and the state the app keeps once a user has logged in,
 * picked a shop and attached a terminal.
 */
object TestApp {
    val server: BackendServer by lazy {
        BackendServer.start().also { System.setProperty("welrolia.api.url", it.url) }
    }

    /**
     * Call first in each test: a fresh seed, nothing left in the app's managers, no sync timer or
     * FileProvider roots of an earlier test's app, and a device id (a device always has one; the
     * licence manager reads it, and Robolectric starts without one).
     */
    fun reset() {
        server.store = Store.fromSeed()
        UserManager.clearDetailsForLogout()
        OrderManager.clearSyncTimer()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a41d7e3b8a0")
    }

    /** Runs the main looper until [done] holds: the app's API calls answer on other threads. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // Counted in steps of real sleep: Robolectric's clock only moves with the looper.
        var waited = 0L
        var ok = done()
        while (!ok && waited < timeoutMs) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            waited += 10
            ok = done()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", ok)
    }

    /** Test code alone grants a shop's subscriptions on the replacement: every validity a year ahead. */
    fun grantSubscriptions(shopId: Int = 1) {
        val until = java.time.Instant.now().plus(365, java.time.temporal.ChronoUnit.DAYS).toString()
        val profile = server.store.shops[shopId]!!.profile
        listOf("subscription_end_date", "kot_validity", "image_support_validity", "smart_scale_validity",
            "expense_validity", "bluetooth_scale_validity", "customer_support_validity")
            .forEach { profile.addProperty(it, until) }
    }

    /**
     * The state the app stores after login, shop pick and terminal attach, for a seed user of
     * [shopId] (meera@example.com owns shop 1), with the shop's profile as the replacement serves it.
     */
    fun signIn(shopId: Int = 1, username: String = "meera@example.com") {
        val store = server.store
        val user = store.users.first { it.username == username }
        val terminal = store.shops[shopId]!!.terminals.first()
        val userToken = store.newToken().also { store.userTokens[it] = user.id }
        val terminalToken = store.newToken()
        store.terminalTokens[terminalToken] = Store.TerminalSession(shopId, terminal.get("id").asInt, user.id)
        UserManager.storeLegacyPosServerToken(userToken)
        SharedPrefManager.storeString("welrolia_terminal_token", terminalToken)
        ShopManager.setShopProfile(GsonHelper.createGson().fromJson(store.shops[shopId]!!.profile, ShopProfile::class.java))
    }
}
