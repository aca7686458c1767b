/*
 * Runs an Rx request on the io scheduler and routes its outcome to callbacks. Errors are handled
 * in onErrorReturn: HTTP 500 resubscribes to the same Observable through apiRequest with attempts
 * plus one, and 401 or 403 opens the session-expired screen. Any other error becomes a message. A
 * response reaches onSuccess only when its status is 200; otherwise onError gets the server
 * message.
 */
package com.welrolia.yescloudbill.helpers

import android.content.Context
import android.content.Intent
import android.util.Log

import com.welrolia.yescloudbill.api.BaseResponseModel
import com.welrolia.yescloudbill.views.activities.SessionExpiredActivity

import java.net.UnknownHostException

import retrofit2.adapter.rxjava.HttpException

import rx.Observable
import rx.schedulers.Schedulers

object ApiHelper {

    private const val TAG = "ApiHelper"

    private const val MAX_RETRY_ATTEMPTS = 3

    fun <T : BaseResponseModel> apiRequest(
        call: Observable<T>,
        context: Context,
        onSuccess: (T) -> Unit,
        onError: ((String) -> Unit)? = null,
        attempts: Int = 1
    ) {
        call
            .subscribeOn(Schedulers.io())
            .onErrorReturn { error ->
                if (shouldRetry(error, attempts)) {
                    // The retry subscribes to the same Observable again, while this chain still
                    // returns null and is dropped.
                    handleErrorRetry(call, context, onSuccess, onError, attempts)
                }
                else if (isSessionExpired(error)) {
                    handleSessionExpired(context, onError)
                }
                else {
                    // UnknownHostException maps to a fixed offline message; other errors use their
                    // localized message, or toString when that is null.
                    onError?.invoke(if (error is UnknownHostException) "No internet connection" else (error.localizedMessage ?: error.toString()))
                }
                // The subscriber ignores a null result
                null
            }
            .subscribe(
                { response: T? ->
                    if (response == null) { return@subscribe }

                    // A missing status counts as a failure, just like any non-200 status.
                    if (response.status == null || response.status != 200) {
                        onError?.invoke(response.message ?: "API Error")
                        return@subscribe
                    }

                    onSuccess.invoke(response)
                },
                { e ->
                    e.printStackTrace()
                }
            )
    }

    private fun <T : BaseResponseModel> handleErrorRetry(
        call: Observable<T>,
        context: Context,
        onSuccess: (T) -> Unit,
        onError: ((String) -> Unit)?,
        requestAttempts: Int
    ) {
        Log.d(TAG, "API call failed, attempt: $requestAttempts")

        apiRequest(
            call,
            context,
            { response: T -> onSuccess.invoke(response) },
            { message: String -> onError?.invoke(message) },
            requestAttempts + 1
        )
    }

    private fun shouldRetry(error: Throwable, attempts: Int): Boolean {
        // With the default attempts of 1, a 500 is retried at attempts 1, 2 and 3, so the request
        // runs at most four times; a fourth 500 goes to onError.
        return (attempts <= MAX_RETRY_ATTEMPTS) && (error as? HttpException)?.code() == 500
    }

    private fun handleSessionExpired(context: Context, onError: ((String) -> Unit)?) {
        Log.d(TAG, "Session expired")

        // This is reached from onErrorReturn, so it runs on the thread that delivered the error,
        // not necessarily the main thread.
        context.startActivity(Intent(context, SessionExpiredActivity::class.java))
        onError?.invoke("Session expired")
    }

    private fun isSessionExpired(error: Throwable): Boolean {
        return when ((error as? HttpException)?.code()) {
            401, 403 -> {
                true
            }
            else -> {
                false
            }
        }
    }
}
