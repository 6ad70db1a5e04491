/*
 * Gson request body that sends the FCM token under fcm_token.
 */
package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

data class TokenRequest(@SerializedName("fcm_token") val fcmToken: String)
