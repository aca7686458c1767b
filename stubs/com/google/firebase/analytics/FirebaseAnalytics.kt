// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which the
// registry does not serve: the calls the app makes are accepted and nothing is sent anywhere.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics internal constructor() {
    fun setUserId(id: String?) {}

    fun setUserProperty(name: String, value: String?) {}

    fun logEvent(name: String, params: Bundle?) {}
}
