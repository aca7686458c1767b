// Stand-in for Firebase Analytics KTX (com.google.firebase.analytics.ktx), which the registry does
// not serve: the `Firebase.analytics` extension, giving one plain FirebaseAnalytics stand-in.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance
