/*
 * Charge reply from Gson; amount is text, QR and link fields nullable.
 */
package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

data class ChargeResponse(val reference: String, val amount: String, @SerializedName("qr_base64") val qrBase64: String?, @SerializedName("qr_emv") val qrEmv: String?, @SerializedName("pay_url") val payUrl: String?)
