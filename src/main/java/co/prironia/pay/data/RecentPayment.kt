/*
 * One recent payment parsed by Gson; payer name and timestamp may be null.
 */
package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

data class RecentPayment(
    val amount: String,
    @SerializedName("payer_name") val payerName: String?,
    val reference: String,
    val at: String?,
)
