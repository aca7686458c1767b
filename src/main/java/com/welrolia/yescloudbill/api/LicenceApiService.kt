/*
 * Declares the Retrofit endpoints for sign-in, licence lookup by device id, organisations,
 * payments and subscription plans, each returning an RxJava Observable. The companion caches one
 * service instance, and get() rebuilds it through create() when the token stored in
 * SharedPrefManager differs from the one last used. Every request passes through an interceptor
 * that adds fixed client headers, the app version and, when a token is held, an Authorization
 * header.
 */
package com.welrolia.yescloudbill.api

import android.content.Context
import android.content.pm.PackageManager
import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.models.Licence
import com.welrolia.yescloudbill.models.Organisation
import com.welrolia.yescloudbill.models.Payment
import com.welrolia.yescloudbill.models.SignInData
import com.welrolia.yescloudbill.models.SubscriptionPlan
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable

interface LicenceApiService {
    @POST("auth/login")
    fun signIn(@Body body: LoginRequestModel): Observable<SignInData>

    @GET("licences/device-id/{deviceId}")
    fun getLicenceByDeviceId(@Path("deviceId") deviceId: String): Observable<Licence>

    @GET("organisation")
    fun getOrganisations(): Observable<List<Organisation>>

    @POST("payments")
    fun createPayment(@Body payment: Payment): Observable<Payment>

    @GET("subscription-plans")
    fun getSubscriptionPlans(): Observable<List<SubscriptionPlan>>

    companion object {

        private var licenceApiService: LicenceApiService? = null

        // The interceptor reads this field at request time, and get() compares the stored token
        // against it to decide on a rebuild.
        private var token: String = ""

        // Rebuilds the service whenever the stored auth token changes
        operator fun get(context: Context): LicenceApiService {
            val token = SharedPrefManager.getString("welrolia_auth_token", "")
            // On the first call the instance is null, so a service is built even when the stored
            // token is empty. If a later login stores a new token, the comparison fails and a
            // fresh service replaces the old one.
            if (licenceApiService == null || LicenceApiService.token != token) {
                LicenceApiService.token = token
                licenceApiService = create(context)
            }
            return licenceApiService as LicenceApiService
        }

        private fun create(context: Context): LicenceApiService {
            var appVersion: String

            // If the package lookup throws NameNotFoundException, a fixed placeholder is sent in
            // the App-Version header instead.
            try {
                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (exception: PackageManager.NameNotFoundException) {
                appVersion = "Version Unavailable"
            }

            // This read-only copy is what the interceptor lambda captures.
            val tmpAppVersion = appVersion
            val httpClient = Interceptor { chain ->
                var t = chain.request().newBuilder()
                        .addHeader("User-Agent", "SPOS-Android-App")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("User-Interface", "android")
                        .addHeader("App-Version", tmpAppVersion)

                // With an empty token, no Authorization header is sent. Otherwise the token is
                // sent as it is, with no scheme prefix.
                if (token.isNotEmpty()) {
                    t = t.addHeader("Authorization", token)
                }

                val response = chain.proceed(t.build())
                response
            }

            val client = OkHttpClient()
            val builder = client.newBuilder()
            val interceptor = HttpLoggingInterceptor()
            // A logging interceptor is added, but at level NONE it logs nothing.
            interceptor.level = HttpLoggingInterceptor.Level.NONE
            val saniClient = builder
                    .addInterceptor(interceptor)
                    .addInterceptor(httpClient)
                    .build()

            val gson = GsonHelper.createGson()

            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(System.getProperty("welrolia.licence.url", "https://api.example/api/"))
                    .client(saniClient)
                    .build()

            return retrofit.create(LicenceApiService::class.java)
        }
    }
}
