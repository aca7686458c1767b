/*
 * Sends the shop's identity and custom events to Firebase Analytics, and tags Crashlytics reports
 * with the same shop id.
 */
package com.welrolia.yescloudbill.utils

import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.welrolia.yescloudbill.models.ShopProfile

object FirebaseAnalyticsHelper {
    /**
     * Uses the shop id as the user id in both Analytics and Crashlytics, so events and crashes map
     * to one shop.
     */
    fun setShopProfile(shopProfile: ShopProfile) {
        Firebase.analytics.apply {
            setUserId(shopProfile.id.toString())
            setUserProperty("SHOP_NAME", shopProfile.shopName)
            setUserProperty("DEALER", shopProfile.dealer)
        }
        FirebaseCrashlytics.getInstance().apply {
            setUserId(shopProfile.id.toString())
        }
    }

    fun sendEvent(eventName: String, params: Bundle = bundleOf()) {
        Firebase.analytics.logEvent(eventName, params)
    }
}
