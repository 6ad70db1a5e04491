package co.prironia.pay.data

/** Cuerpo de la petición de cobro. */
data class ChargeRequest(val amount: Long, val concept: String?)
