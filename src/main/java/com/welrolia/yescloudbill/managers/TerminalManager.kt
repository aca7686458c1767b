/*
 * Keeps the list of sales terminals and the terminal this device is attached to, storing the
 * selected terminal id and the terminal auth token in SharedPrefManager. Loading fetches the
 * terminal list from the server, stores it and notifies listeners. attachTerminal records the
 * selection, sends the device's Android id to the server as its MacId, saves the returned token
 * and restarts the app. A non-empty stored token is what makes isTerminalAttached true, and
 * UserManager also counts it as a legacy POS login. Attach and detach return without calling back
 * unless UserManager reports a legacy POS login.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.provider.Settings
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.TerminalAttachRequestModel
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.models.Terminal
import com.welrolia.yescloudbill.utils.Utils
import java.util.UUID
import org.jetbrains.anko.runOnUiThread

object TerminalManager : BaseManager() {

    // Terminal List
    private var salesTerminals: List<Terminal>? = null
    /**
     * The setter notifies listeners on every assignment, even when the new list equals the old
     * one.
     */
    var terminals: List<Terminal>?
        get() = salesTerminals
        set(value) {
            salesTerminals = value
            notifyAllListeners()

        }
    /**
     * JvmName gives this function a different JVM name, because the property's generated getter is
     * also getTerminals() with the same signature and would clash.
     */
    @JvmName("terminalsGetter")
    fun getTerminals() = terminals

    private var selectedTerminal: Terminal? = null

    private fun setSelectedTerminal(value: Terminal) {
        // Only a changed terminal is saved and announced. The comparison uses Terminal's equals.
        if (this@TerminalManager.selectedTerminal != value) {
            this@TerminalManager.selectedTerminal = value
            // The !! cannot fail here, because selectedTerminal was just assigned a non-null
            // value.
            saveAttachedTerminalId(selectedTerminal!!.id)
            notifyAllListeners()
        }
    }

    private fun saveAttachedTerminalId(terminalId: Int) {
        // Save terminal data
        SharedPrefManager.storeString("selected_terminal_id", terminalId.toString())
    }

    /*
       This method is to get attached terminal id
     */
    fun getAttachedTerminalId(): String {
        // Returns an empty string when nothing is stored or after a detach, so callers must expect
        // text that is not a number.
        return SharedPrefManager.getString("selected_terminal_id", "")
    }

    internal fun savePosTerminalAuthToken(terminalToken: String) {
        // Save terminal data

        SharedPrefManager.storeString("welrolia_terminal_token", terminalToken)
    }


    /*
       This method is to get the POS terminal token that identifies this terminal
     */
    fun getPosTerminalToken(): String {
        return SharedPrefManager.getString("welrolia_terminal_token", "")
    }

    // The Android id is used as the terminal's MacId
    private fun getTerminalMacId(context: Context): String {
        return getAndroidId(context)
    }

    fun isTerminalAttached(): Boolean {
        // Attachment is judged by the token alone, not by the stored terminal id.
        return getPosTerminalToken().isNotEmpty()
    }

    /*
        Loads the list of available sales terminals from the YESCloud server.
     */
    fun loadSalesTerminalsFromServer(
        context: Context,
        onSuccess: ((List<Terminal>) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val observable = ApiService.get(context).getSalesTerminals()
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                terminals = response.data
                // The terminals setter has already notified listeners, so a successful load
                // notifies them twice.
                notifyAllListeners()
                onSuccess?.invoke(response.data)
            },
            { errorMessage ->
                onError?.invoke(errorMessage)
            }
        )
    }


    fun attachTerminal(context: Context, terminal: Terminal) {
        // The selection is saved locally before the server answers, so a failed attach leaves the
        // new id stored without a token.
        setSelectedTerminal(terminal)
        val macId = getTerminalMacId(context)
        // override is true only when the terminal already has a MacId that differs from this
        // device's. For example, "abc" against "xyz" gives true, while a null MacId or the same id
        // gives false.
        attachTerminalOnServer(
                context,
                macId,
                terminal,
                terminal.macId != null && terminal.macId != macId,
                {
                    context.runOnUiThread {
                        // The restart runs on the UI thread, and only after the new token has been
                        // saved.
                        Utils.restartApplication(context, true)
                    }
                },
                { errorMessage ->
                    AlertHelper.toastOnUiThread(context, errorMessage)
                }
        )

    }


    // Attaching the Terminal on server
    private fun attachTerminalOnServer(
        context: Context,
        macId: String,
        terminal: Terminal,
        override: Boolean,
        onSuccess: () -> Unit,
        onError: (errorMessage: String) -> Unit,
    ) {

        // Without a legacy POS login neither callback runs, so the caller gets no result at all.
        if (!UserManager.isLoggedInOnLegacyPosServer()) {
            return
        }

        val terminalAttachRequest = TerminalAttachRequestModel(macId, override)
        val observable = ApiService.get(context).attachTerminal(terminal.id, terminalAttachRequest)
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                val authToken = response.data.authToken
                // A null or empty token counts as a failure, because storing an empty token would
                // leave the terminal reading as not attached.
                if (authToken == null || authToken.isEmpty()) {
                    onError("No auth token received")
                    return@apiRequest
                }

                savePosTerminalAuthToken(authToken)
                onSuccess()
            },
            { errorMessage ->
                onError(errorMessage)
            }
        )
    }

    // Detaching the Terminal from server
    fun detachTerminalFromServer(context: Context, onSuccess: () -> Unit, onError: (errorMessage: String) -> Unit) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) {
            return
        }

        // An empty or non-numeric stored id ends the call without invoking either callback.
        val terminalId = getAttachedTerminalId().toIntOrNull() ?: return

        val observable = ApiService.get(context).detachTerminal(terminalId)
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                savePosTerminalAuthToken("")
                // Clearing both the token and the id returns isTerminalAttached and
                // getAttachedTerminalId to their empty defaults.
                SharedPrefManager.storeString("selected_terminal_id", "")
                selectedTerminal = null
                onSuccess()
            },
            { errorMessage ->
                onError(errorMessage)
            }
        )

    }

    /*
       Helper method to auto generate uuid unique Id if we can't get android id
     */
    private fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    //  used to get Android id to differentiate mobile terminal for terminal attach
    private fun getAndroidId(context: Context): String {
        // When the secure setting returns null, a random UUID is used instead. It differs on each
        // call, so the MacId sent to the server is not stable in that case.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: generateUuid()
    }
}
