/*
 * Pairing reply mapping snake_case business_name and device_secret onto Kotlin properties.
 */
package co.prironia.pay.data

import com.google.gson.annotations.SerializedName

data class PairResponse(@SerializedName("business_name") val businessName: String, @SerializedName("device_secret") val deviceSecret: String)
