package co.prironia.pay.data

/** Datos de la vinculación del dispositivo. */
data class Pairing(val deviceSecret: String, val businessName: String, val apiBase: String)
