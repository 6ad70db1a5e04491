/*
 * Retrofit endpoints whose relative paths resolve against the slash-terminated base from
 * ApiClient.create; pair, receiptStatus and update send no credentials, while the others take an
 * Authorization header such as ApiClient.bearer builds.
 */
package co.prironia.pay.data

import co.prironia.pay.UpdateInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface PrironiaApi {

    @POST("api/devices/pair")
    suspend fun pair(@Body body: PairRequest): PairResponse

    @GET("payment/receipt-status/{reference}")
    @Headers("Accept: application/json")
    suspend fun receiptStatus(@Path("reference") reference: String): ReceiptStatusResponse

    /**
     * Returns Unit; only the HTTP outcome matters.
     */
    @POST("api/devices/token")
    suspend fun refreshToken(@Header("Authorization") auth: String, @Body body: TokenRequest)

    @POST("api/app/charge")
    suspend fun charge(@Header("Authorization") auth: String, @Body body: ChargeRequest): ChargeResponse

    @GET("api/devices/recent")
    suspend fun recent(@Header("Authorization") auth: String): RecentResponse

    @POST("api/devices/unpair")
    suspend fun unpair(@Header("Authorization") auth: String)

    /** Latest published build of the app, for the update offer. */
    @GET("api/app/update")
    suspend fun update(): UpdateInfo
}
