package co.prironia.pay

/** Device brand family, detected from the manufacturer/brand strings; used to pick the
 *  brand-specific permission screens and toggle names. */
enum class OemFamily { XIAOMI, SAMSUNG, COLOROS, VIVO, HUAWEI, OTHER, NONE }
