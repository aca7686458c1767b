// Stand-in for Firebase KTX (com.google.firebase.ktx.Firebase), which the registry does not serve:
// the receiver object of the `Firebase.analytics` extension. Nothing is sent anywhere.
package com.google.firebase.ktx

object Firebase
