/*
 * Status reply parsed by Gson; receiptUrl is null when receipt_url is absent.
 */
package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

data class ReceiptStatusResponse(@SerializedName("receipt_url") val receiptUrl: String?)
