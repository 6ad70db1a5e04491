package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

/** Últimos cobros + nombre del negocio. */
data class RecentResponse(
    @SerializedName("business_name") val businessName: String?,
    @SerializedName("business_logo") val businessLogo: String?,
    val payments: List<RecentPayment>,
    @SerializedName("charge_limits") val chargeLimits: ChargeLimits? = null,
)
