/*
 * Declares the server's REST endpoints as a Retrofit interface whose calls return RxJava 1
 * Observables, and builds the client behind them. Callers get an implementation through
 * ApiService.get, which wraps an OkHttp client. Its interceptor stamps every request with fixed
 * app headers, the current shop id and an Authorization token read at request time. Bodies and
 * responses are converted by the Gson instance from GsonHelper. Because
 * RxJavaCallAdapterFactory.create() is used, each Observable performs its HTTP call synchronously
 * on whichever thread subscribes, and nothing is sent until subscription.
 */
package com.welrolia.yescloudbill.api

import android.content.Context
import android.content.pm.PackageManager

import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TerminalManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.Category
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.TerminalSettings

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

interface ApiService {

    /**
     * Posts an error report. As with every method here, a non-2xx reply reaches the subscriber as
     * an HttpException through onError.
     */
    @POST("error/report/")
    fun reportError(@Body error: ErrorReport): Observable<BaseResponseModel>

    //===========================================================================================
    //|                                         Login Api                                        |
    //===========================================================================================
    @POST("login/")
    fun login(@Body loginRequest: LoginRequestModel): Observable<LoginResponseModel>

    //===========================================================================================
    //|                                         Items Api                                        |
    //===========================================================================================
    @GET("items/")
    fun getItemList(): Observable<ItemsResponseModel>

    /**
     * The path carries no item id, so the item is identified only by what the body holds, unlike
     * the category and customer updates below.
     */
    @PUT("items/")
    fun updateItem(@Body item: Item): Observable<ItemResponseModel>

    @POST("items/")
    fun createItem(@Body item: Item): Observable<ItemResponseModel>

    //===========================================================================================
    //|                                     Category Api                                         |
    //===========================================================================================
    @GET("categories/")
    fun getCategories(): Observable<CategoriesResponseModel>

    /**
     * The Path value fills {categoryId} after Retrofit URL-encodes it, and the body carries the
     * category fields.
     */
    @PUT("categories/{categoryId}/")
    fun updateCategory(
        @Path("categoryId") categoryInt: Int,
        @Body category: Category
    ): Observable<CategoryResponseModel>

    @POST("categories/")
    fun createCategory(@Body category: Category): Observable<CategoryResponseModel>

    //===========================================================================================
    //|                                     Customer Api                                         |
    //===========================================================================================
    @GET("customers/")
    fun getCustomers(): Observable<CustomersResponseModel>

    @PUT("customers/{customerId}/")
    fun editCustomer(
        @Path("customerId") customerId: Int,
        @Body customer: Customer
    ): Observable<CustomerResponseModel>

    @POST("customers/")
    fun createCustomer(@Body customer: Customer): Observable<CustomerResponseModel>

    /**
     * Looks up a customer by mobile number, which is URL-encoded into a single path segment.
     */
    @GET("customers/mobile/{mobile}/")
    fun getCustomerByMobile(@Path("mobile") mobile: String): Observable<CustomerResponseModel>

    @GET("customers/{customerId}/")
    fun getCustomerDetails(@Path("customerId") customerId: Int): Observable<CustomerResponseModel>

    /**
     * Every filter is optional, because Retrofit leaves out a query parameter whose value is null.
     * Calling with only customerId therefore fetches the journal without start_time, end_time,
     * offset, limit or search.
     */
    @GET("customers/{customerId}/journals/")
    fun getCustomerJournals(
        @Path("customerId") customerId: Int,
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null,
        @Query("offset") offset: Int? = null,
        @Query("limit") limit: Int? = null,
        @Query("search") searchText: String? = null,
    ): Observable<CustomerJournalsResponseModel>

    /**
     * Posts a payment as a journal entry for the customer, on the same path the GET above reads
     * from.
     */
    @POST("customers/{customerId}/journals/")
    fun addPayment(
        @Path("customerId") customerId: Int,
        @Body makeCustomerPaymentRequestModel: MakeCustomerPaymentRequestModel
    ): Observable<BaseResponseModel>

    //===========================================================================================
    //|                                        Order Api                                         |
    //===========================================================================================
    @POST("sales/create/")
    fun createSaleToServerAfterStockAvailable(@Body order: Order): Observable<BaseResponseModel>

    /**
     * Sends several orders in one request wrapped in CreateBatchSaleRequestModel. The reply is a
     * SalesBatchCreateResponse rather than the base response used by the single-order call.
     */
    @POST("sales/batch/")
    fun createSales(@Body ordersBatchRequest: CreateBatchSaleRequestModel): Observable<SalesBatchCreateResponse>

    //===========================================================================================
    //|                                         User Api                                         |
    //===========================================================================================
    @GET("user_profile/")
    fun getUserProfile(): Observable<UserProfileResponseModel>

    //===========================================================================================
    //|                                         Shop Api                                         |
    //===========================================================================================
    @GET("shop_profile/")
    fun getShopProfile(): Observable<ShopProfileResponseModel>

    @GET("shops/")
    fun getShopsList(): Observable<ShopsListResponseModel>

    @GET("kot/tables/")
    fun getKotTables(): Observable<KotTablesResponseModel>

    @GET("payment-modes/")
    fun getPaymentModes(): Observable<PaymentModesResponseModel>

    /**
     * Kotlin callers that omit arguments get at most five unread notifications from offset 0.
     * Paging raises offset by limit, so the second page uses offset 5.
     */
    @GET("notifications/")
    fun getNotifications(
        @Query("limit") limit: Int = 5,
        @Query("offset") offset: Int = 0,
        @Query("unread_only") unreadOnly: Boolean = true
    ): Observable<NotificationsResponseModel>

    /**
     * Marks the notification with this id as read on the server.
     */
    @POST("notifications/{notificationId}/read/")
    fun readNotification(@Path("notificationId") notificationId: Int): Observable<BaseResponseModel>

    //===========================================================================================
    //|                                     Bill Format Api                                      |
    //===========================================================================================

    @GET("kot/bill_format/")
    fun getBillFormat(): Observable<BillFormatResponseModel>

    /**
     * The bill format is read from kot/bill_format/ but written to machine/bill_format/, with the
     * machine number carried in the request body.
     */
    @POST("machine/bill_format/")
    fun updateBillFormat(@Body billFormatRequestModel: BillFormatRequestModel): Observable<BillFormatResponseModel>

    //===========================================================================================
    //|                                      Shift Api                                     |
    //===========================================================================================

    @PATCH("shifts/{shiftId}/close/")
    fun closeShift(
        @Path("shiftId") shiftId: Int,
        @Body body: ShiftRequestModel
    ): Observable<ShiftCreateResponseModel>

    /**
     * Opens a shift with the same ShiftRequestModel body that closeShift sends as a PATCH to
     * shifts/{shiftId}/close/. Both calls reply with ShiftCreateResponseModel.
     */
    @POST("shifts/")
    fun createShift(@Body body: ShiftRequestModel): Observable<ShiftCreateResponseModel>

    //===========================================================================================
    //|                                     Sales persion Api                                    |
    //===========================================================================================

    @GET("sales-persons/")
    fun getSalesPersons(): Observable<SalesPersonsResponseModel>

    //===========================================================================================
    //|                                     Terminal Manage Api                                  |
    //===========================================================================================

    @GET("terminals/")
    fun getSalesTerminals(@Query("type") type: String = "pos"): Observable<SalesTerminalsResponseModel>

    /**
     * Attach and detach are PATCH calls on the same terminal id. Attach sends a
     * TerminalAttachRequestModel body, and detach sends none.
     */
    @PATCH("terminals/{terminalId}/attach/")
    fun attachTerminal(
        @Path("terminalId") terminalId: Int,
        @Body terminalRequestModel: TerminalAttachRequestModel
    ): Observable<TerminalAttachResponseModel>

    @PATCH("terminals/{terminalId}/detach/")
    fun detachTerminal(@Path("terminalId") terminalId: Int): Observable<BaseResponseModel>

    /**
     * Asks for the highest bill number under the given prefix, which is sent as the prefix query
     * parameter.
     */
    @GET("sales/highest-bill-no/")
    fun getHighestBillNumber(@Query("prefix") prefix: String): Observable<HighestBillNoResponse>

    @GET("shops/settings/")
    fun getShopSettings(): Observable<TerminalSettingsResponseModel>

    /**
     * Writes to the same shops/settings/ path that getShopSettings reads, sending a whole
     * TerminalSettings object and getting back a TerminalSettingsResponseModel like the read does.
     */
    @POST("shops/settings/")
    fun updateShopSettings(@Body terminalSettings: TerminalSettings): Observable<TerminalSettingsResponseModel>

    //===========================================================================================
    //|                                         Expense Api                                      |
    //===========================================================================================
    @POST("expenses/")
    fun createExpense(@Body body: Expense): Observable<ExpenseResponseModel>

    companion object {

        // Shared instance for calls that pass no timeout. It is built on the first such call and
        // kept for the life of the process.
        private var apiService: ApiService? = null

        // A non-null timeout builds a fresh, uncached service on each call, so get(ctx, 30)
        // creates a new 30-second client every time, while get(ctx) reuses the cached 180-second
        // one.
        fun get(context: Context, timeoutSeconds: Long? = null): ApiService {
            if (timeoutSeconds != null)
                return create(context, timeoutSeconds)
            if (apiService == null)
                apiService = create(context)
            return apiService!!
        }

        // The app version and base URL are read once here, but shop id and tokens are read inside
        // the interceptor on each request. A login or terminal change therefore takes effect
        // without rebuilding the cached instance.
        private fun create(context: Context, timeoutSeconds: Long = 180): ApiService {
            // Falls back to a fixed label when the package lookup fails, so that failure does not
            // stop the client from being built.
            val version = try {
                val packageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                "Version Unavailable"
            }
            val interceptor = Interceptor { chain ->
                val original: Request = chain.request()
                val request = original.newBuilder()
                    .addHeader("User-Agent", "ACME-POS-ANDROID")
                    .addHeader("Content-Type", "Application/json")
                    .addHeader("User-Interface", "android")
                    .addHeader("App-Version", version)
                    .addHeader("flavour", "acme")

                // shop-id is sent only when a shop profile is stored; for example, a profile with
                // id 12 yields the header shop-id: 12.
                ShopManager.getShopProfile()?.let {
                    request.addHeader("shop-id", "${it.id}")
                }
                // The terminal token wins: when it is non-empty the header is "Terminal <token>".
                // Only when it is empty is the legacy token tried, as "Token <token>", and if both
                // are empty no Authorization header is sent.
                val terminalToken = TerminalManager.getPosTerminalToken();
                if (terminalToken.isNotEmpty()) {
                    request.addHeader("Authorization", "Terminal $terminalToken")
                } else UserManager.getLegacyPosServerToken().let {
                    if (it.isNotEmpty())
                        request.addHeader("Authorization", "Token $it")
                }
                chain.proceed(request.build())
            }

            // The one timeout value applies separately to connect, read and write. The logging
            // interceptor is registered before the header interceptor and set to Level.NONE, so it
            // logs nothing. If its level were raised, it would see each request before the headers
            // above are added.
            val client = OkHttpClient().newBuilder()
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()
            // The same Gson instance serialises every request body and parses every response.
            val gson = GsonHelper.createGson()
            // Retrofit needs the base URL to end with "/" so that the relative endpoint paths
            // resolve under /api/. The system property welrolia.api.url points it at another server.
            val retrofit = Retrofit.Builder().baseUrl(System.getProperty("welrolia.api.url", "https://api-pos-legacy.acme.example/api/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(
                    GsonConverterFactory.create(gson)
                )
                .client(client)
                .build()
            // Retrofit returns a dynamic proxy for the interface and reads each method's
            // annotations when that method is first called.
            return retrofit.create(ApiService::class.java)
        }
    }
}
