/*
 * Carries the brand family, display label and toggle names built by oemHelp.
 */
package co.prironia.pay

data class OemHelp(val family: OemFamily, val label: String, val toggles: List<String>)
