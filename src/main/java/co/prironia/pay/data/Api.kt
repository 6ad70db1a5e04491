package co.prironia.pay.data

/** API base por defecto. */
const val DEFAULT_API_BASE = "https://payments.example"
