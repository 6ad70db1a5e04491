package co.prironia.pay

import java.util.Locale

/**
 * Convierte el primer nombre al modo en que se LEE en español, para la voz.
 *
 * Esto cambia SOLO lo que se manda a la voz; el nombre original se devuelve
 * tal cual si no está en la tabla.
 */
object SpokenNames {

    // nombre normalizado (sin tildes, en minúsculas) → cómo se dice en español.
    private val MAP = mapOf(
        "jeferson" to "Yéferson",
        "jefferson" to "Yéferson",
        "jeison" to "Yéison",
        "jeisson" to "Yéison",
        "yeison" to "Yéison",
        "jhon" to "Yon",
        "john" to "Yon",
        "jhoan" to "Yoan",
        "jhonatan" to "Yónatan",
        "jonathan" to "Yónatan",
        "jhonier" to "Yonier",
        "brayan" to "Bráian",
        "bryan" to "Bráian",
        "michael" to "Máikel",
        "steven" to "Estíven",
        "stiven" to "Estíven",
        "estiven" to "Estíven",
        "deiby" to "Déibi",
        "wilmar" to "Wílmar"
    )

    /** Devuelve cómo se PRONUNCIA el primer nombre. Si no está en la tabla, lo deja igual. */
    fun spoken(firstName: String): String {
        // Trims, lowercases and strips acute accents and the diaeresis only, so " Jhón" and "JHON"
        // both find "jhon"; ñ is kept.
        val key = firstName.trim().lowercase(Locale("es"))
            .replace("á", "a").replace("é", "e").replace("í", "i")
            .replace("ó", "o").replace("ú", "u").replace("ü", "u")
        // On a miss the untrimmed original is returned, not the normalized key.
        return MAP[key] ?: firstName
    }
}
