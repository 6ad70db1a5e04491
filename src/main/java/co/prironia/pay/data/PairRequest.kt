package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

/** Petición de vinculación del dispositivo. */
data class PairRequest(val code: String, @SerializedName("fcm_token") val fcmToken: String, @SerializedName("device_name") val deviceName: String, @SerializedName("device_id") val deviceId: String? = null)
