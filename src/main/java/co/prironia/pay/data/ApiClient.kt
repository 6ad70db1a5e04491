package co.prironia.pay.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Fábrica del cliente Retrofit contra una URL base dada. */
object ApiClient {
    fun create(baseUrl: String): PrironiaApi {
        // Retrofit rejects a base URL without a trailing slash, and the relative endpoint paths
        // resolve beneath it.
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PrironiaApi::class.java)
    }

    /** "Bearer <secreto>" para endpoints autenticados. */
    fun bearer(secret: String) = "Bearer $secret"
}
