package co.prironia.pay

import java.util.Locale

/** Name helpers: capitalise the payer's name for the screen, and build the spoken
 *  payment sentence (the first name goes through SpokenNames). */

fun titleCaseName(name: String): String =
    name.trim().lowercase(Locale("es"))
        .split(Regex("\\s+"))
        .joinToString(" ") { w -> w.replaceFirstChar { c -> c.titlecase(Locale("es")) } }

/** Builds "Pago recibido. <amount> pesos. De <first name>." with the amount's '.' and ','
 *  separators removed; the "De ..." part is left out when there is no spoken name. */
fun paymentPhrase(amount: String, payer: String): String {
    // Both separators are dropped, so "1.250" is spoken as "1250".
    val cash = amount.replace(".", "").replace(",", "")
    // First non-blank word after title-casing, or empty when the payer has no words.
    val first = titleCaseName(payer).split(" ").firstOrNull { it.isNotBlank() }.orEmpty()
    val spokenFirst = SpokenNames.spoken(first)
    return buildString {
        append("Pago recibido. ")
        append(cash)
        append(" pesos")
        if (spokenFirst.isNotBlank()) append(". De $spokenFirst")
        append(".")
    }
}
