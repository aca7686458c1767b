/*
 * Answers login questions from tokens kept in SharedPrefManager, and holds the current user
 * profile and the licence user in memory. A user counts as logged in with a legacy POS token, a
 * terminal token or an offline licence. loadUserProfile fetches the profile, stores it in shared
 * preferences and falls back to that cache when the request fails. clearDetailsForLogout empties
 * the other managers, the shared preferences and the default Realm database.
 */
package com.welrolia.yescloudbill.managers

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.managers.licence.OfflineLicenceManager
import com.welrolia.yescloudbill.models.User
import com.welrolia.yescloudbill.models.UserProfile
import com.welrolia.yescloudbill.utils.kot.KotManager
import io.realm.Realm

public object UserManager : BaseManager() {

    fun isLoggedIn(): Boolean {
        return isLoggedInOnLegacyPosServer() || OfflineLicenceManager.isLicenceAvailable()
    }

    fun isLoggedInOnLegacyPosServer(): Boolean {
        // The terminal token from TerminalManager counts as well, so an attached terminal alone
        // passes this check.
        return getLegacyPosServerToken().length > 0 || TerminalManager.getPosTerminalToken().length > 0
    }

    /**
     *  This method is used to get the legacy POS server token
     */
    fun getLegacyPosServerToken(): String {
        return SharedPrefManager.getString("token", "")
    }

    fun storeLegacyPosServerToken(token: String) {
        SharedPrefManager.storeString("token", token)
    }

    fun isLoggedOnServer(): Boolean {
        // This token is separate from the legacy one and is written only by saveAuthTokens.
        val authToken = SharedPrefManager.getString("welrolia_auth_token", "")
        return authToken.length > 0
    }

    // Licence manager integration
    private var licenceUser: User? = null
    fun setLicenceUser(licenceUser: User) {
        this.licenceUser = licenceUser
    }

    fun getLicenceUser(): User? {
        return licenceUser
    }


    /**
     *  This method is used to save the auth token
     */
    fun saveAuthTokens(token: String) {
        SharedPrefManager.storeString("welrolia_auth_token", token)
    }

    //region  User Profile //
    private var userProfile: UserProfile? = null
    internal fun setUserProfile(selectedUserProfile: UserProfile?) {
        // An unchanged profile skips both the preference write and the listener notification.
        // Passing null clears the profile and stores null.
        if (this@UserManager.userProfile == selectedUserProfile) {
            return
        }
        this@UserManager.userProfile = selectedUserProfile
        SharedPrefManager.store("selected_user_profile", selectedUserProfile)
        notifyAllListeners()
    }

    private fun getUserProfile(): UserProfile? {
        return userProfile
    }

    fun loadUserProfile(context: Context, onSuccess: () -> Unit, onError: (errorMessage: String) -> Unit) {

        // With a cached profile the request gets Const.API_TIMEOUT, since a failure can fall back
        // to the cache. Without a cached profile, null is passed instead.
        val networkTimeout: Long? = if (getCachedUserProfile() == null) null else Const.API_TIMEOUT
        val observable = ApiService.get(context, networkTimeout).getUserProfile()
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                // update new profile in cache
                setUserProfile(response.data)
                // onSuccess is posted to the main thread, through the Activity when there is one
                // and otherwise through a main-looper Handler.
                val activity = context as? Activity
                if (activity != null) {
                    activity.runOnUiThread {
                        onSuccess()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        onSuccess()
                    }
                }
            },
            { errorMessage ->
                attemptToLoadUserProfileFromCache(errorMessage, onSuccess, onError)
            }

        )
    }

    /**
     * Unlike the network success path, this runs the callbacks on the calling thread. It also sets
     * the in-memory profile without notifying listeners.
     */
    internal fun attemptToLoadUserProfileFromCache(
            serverLoadingErrorMessage: String,
            onSuccess: () -> Unit,
            onError: (errorMessage: String) -> Unit,
    ) {
        val cachedUserProfile = getCachedUserProfile()
        if (cachedUserProfile == null) {
            this@UserManager.userProfile = null
            onError(serverLoadingErrorMessage)
            return
        }

        this@UserManager.userProfile = cachedUserProfile
        onSuccess()
    }

    private fun getCachedUserProfile(): UserProfile? {
        val userProfile =
            SharedPrefManager.get("selected_user_profile", UserProfile())
        // A stored profile whose id is 0 is treated as no cached profile.
        return if (userProfile != null && userProfile.id == 0) null else userProfile
    }


    fun isUserHaveShopUpdatePermission(): Boolean {
        // A missing profile, permissions or shopPermission gives false. Only the exact string
        // "write" grants access.
        val shopPermission = getUserProfile()?.permissions?.shopPermission ?: return false
        return shopPermission == "write"
    }
    // #endregion

    //    Clearing the user details that are fetched into app for a clean logout/reset
    fun clearDetailsForLogout() {
        //here clear manager from app
        ItemManager.clear()
        OrderManager.clear()
        CartManager.clear()
        CustomerManager.clear()
        SalespersonManager.clear()
        // This removes the stored tokens, the terminal id and the cached profile, so the
        // token-based login checks here report logged out afterwards.
        SharedPrefManager.clearAll()
        KotManager.clear()
        ExpenseManager.clear()
        PaymentModesManager.clear()
        SalespersonManager.clear()
        ShiftManager.clear()
        ShopManager.clear()

      // additional clear to deleting the local storage for logout
        val realm = Realm.getDefaultInstance()
        // All objects are deleted inside a transaction, and the instance is closed before
        // deleteRealm, which needs no open instances of that configuration.
        realm.beginTransaction()
        realm.deleteAll()
        realm.commitTransaction()

        realm.close()

        // If other instances are still open, deleteRealm throws. The error is swallowed, and the
        // data removed by deleteAll stays gone.
        try {
            Realm.deleteRealm(realm.configuration)
        } catch (e: Exception) {
        }
    }
}
