package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

/** Límites de cobro. */
data class ChargeLimits(val min: Long, val max: Long, @SerializedName("product_max") val productMax: Long, @SerializedName("needs_verification") val needsVerification: Boolean)
