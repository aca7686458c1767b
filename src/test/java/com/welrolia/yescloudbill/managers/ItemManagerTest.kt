/*
 * Checks that the items served for shop 1 after sign-in land in ItemManager's cache: init starts
 * the load, the test waits until the cache is non-empty, then compares names and counts.
 */
package com.welrolia.yescloudbill.managers

import com.welrolia.yescloudbill.TestApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemManagerTest {
    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun itemsLoadedFromTheServerComeBackFromRealm() {
        TestApp.signIn()
        ItemManager.init(RuntimeEnvironment.getApplication())
        TestApp.waitUntil { ItemManager.loadItemsFromCache().isNotEmpty() }
        val served = TestApp.server.store.shops[1]!!.items.map { it.get("name").asString }
        assertEquals(served.sorted(), ItemManager.loadItemsFromCache().map { it.name }.sorted())
        // An empty filter given to getItems must return every item, the same number that was
        // served.
        assertEquals(served.size, ItemManager.getItems("").size)
    }
}
