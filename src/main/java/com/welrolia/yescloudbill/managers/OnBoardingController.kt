/*
 * Signs in to the licence service and fetches organisations. Both calls run on the RxJava io
 * scheduler and report through a callback. Any error is turned into a null result. A successful
 * sign-in stores the auth tokens and the licence user before the callback runs.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import com.welrolia.yescloudbill.api.LicenceApiService
import com.welrolia.yescloudbill.api.LoginRequestModel
import com.welrolia.yescloudbill.models.Organisation
import com.welrolia.yescloudbill.models.SignInData
import rx.schedulers.Schedulers

object OnBoardingController {

    fun signIn(context: Context, username: String, password: String, callback: (signInData: SignInData?) -> Unit) {
        val model = LoginRequestModel(username, password)
        // No observeOn is applied here, so the callback is not switched back to the main thread.
        LicenceApiService.get(context).signIn(model).subscribeOn(Schedulers.io()).subscribe({
            // The tokens and user are saved before the callback, so the caller can rely on them
            // being present.
            UserManager.saveAuthTokens(it.token)
            UserManager.setLicenceUser(it.user)
            callback.invoke(it)
        }, {
            callback.invoke(null)
        })
    }

    fun getShops(context: Context, callback: (shops: List<Organisation>?) -> Unit) {
        LicenceApiService.get(context).getOrganisations().subscribeOn(Schedulers.io()).subscribe ({
            callback.invoke(it)
        }, {
            callback.invoke(null)
        })
    }
}
