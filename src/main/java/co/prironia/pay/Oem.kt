/*
 * Detects the device's brand family from the manufacturer and brand strings, then uses it to build
 * lock-screen help (label plus toggle names) and to open brand permission screens. The app details
 * screen is always the last fallback. The family is recomputed on every call, and
 * oemNeedsLockHelp, oemHelp and openOemLockPermissions all derive it the same way, so they agree.
 * A shared-preferences flag records that the user confirmed the toggles.
 */
package co.prironia.pay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * The preferences file and key are shared by the reader and the writer of the confirmation flag
 * and must stay identical.
 */
private const val PERMS_PREFS = "prironia_perms"
private const val KEY_OEM_LOCK_DONE = "oem_lock_done"

/**
 * Lowercasing with Locale.ROOT keeps matching independent of the device language.
 */
private fun brandBlob(): String = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)

/**
 * Each check is a substring test, and the first matching branch in this order wins. For example
 * "Acme Poco" lowercases to "acme poco" and becomes the first family.
 */
fun oemFamily(): OemFamily {
    val b = brandBlob()
    return when {
        listOf("xiaomi", "redmi", "poco").any { it in b } -> OemFamily.XIAOMI
        "samsung" in b                                     -> OemFamily.SAMSUNG
        listOf("oppo", "realme", "oneplus").any { it in b } -> OemFamily.COLOROS
        listOf("vivo", "iqoo").any { it in b }             -> OemFamily.VIVO
        listOf("huawei", "honor").any { it in b }          -> OemFamily.HUAWEI
        // Listed brands with no screens of their own map to OTHER. Anything unmatched becomes
        // NONE, which turns the lock help off.
        listOf("meizu", "infinix", "tecno", "itel", "lenovo", "asus").any { it in b } -> OemFamily.OTHER
        else -> OemFamily.NONE
    }
}

/** Whether the lock-screen help should be shown: every detected family except NONE. */
fun oemNeedsLockHelp(): Boolean = oemFamily() != OemFamily.NONE

/** Human brand name, first letter capitalised; falls back to the brand when the manufacturer
 *  is blank, and to "tu equipo" when both are empty. */
fun oemLabel(): String {
    // A blank manufacturer falls back to the brand, and only then is the text trimmed. For
    // example, "  " plus "acme" gives "Acme".
    val raw = (Build.MANUFACTURER.ifBlank { Build.BRAND }).trim()
    if (raw.isEmpty()) return "tu equipo"
    val first = raw[0]
    // Only a lowercase first letter is changed; "ABC" stays "ABC".
    val head = if (first.isLowerCase()) first.titlecase(Locale.ROOT) else first.toString()
    return head + raw.substring(1)
}

/** The per-brand toggle names to enable for showing over the lock screen; null for NONE. */
fun oemHelp(): OemHelp? {
    val fam = oemFamily()
    // NONE returns here, so the NONE branch below only keeps the when exhaustive.
    if (fam == OemFamily.NONE) return null
    val toggles = when (fam) {
        OemFamily.XIAOMI  -> listOf("Mostrar en pantalla de bloqueo",
                                    "Abrir nuevas ventanas en segundo plano", "Ventanas emergentes")
        OemFamily.SAMSUNG -> listOf("Aparecer encima (Appear on top)",
                                    "Notificaciones en pantalla de bloqueo",
                                    "Permitir actividad en segundo plano (no optimizar batería)")
        OemFamily.COLOROS -> listOf("Mostrar en pantalla de bloqueo (Lock screen cover)",
                                    "Inicio automático (Auto-launch)", "Actividad en segundo plano",
                                    "Ventana flotante")
        OemFamily.VIVO    -> listOf("Mostrar sobre otras apps",
                                    "Ventanas emergentes en segundo plano",
                                    "Mostrar en pantalla de bloqueo", "Inicio automático (Auto start)")
        OemFamily.HUAWEI  -> listOf("Mostrar sobre otras apps", "Inicio automático",
                                    "Ejecutar en segundo plano", "Mostrar en pantalla de bloqueo")
        OemFamily.OTHER   -> listOf("Mostrar en pantalla de bloqueo", "Mostrar sobre otras apps",
                                    "Inicio automático / segundo plano")
        OemFamily.NONE    -> emptyList()
    }
    return OemHelp(fam, oemLabel(), toggles)
}

/** Opens the first brand permission screen that starts (Xiaomi: permission editor / autostart;
 *  ColorOS: startup manager; Vivo: background startup; Huawei: startup manager / protected apps),
 *  falling back to the Android app details screen. */
fun openOemLockPermissions(context: Context) {
    val pkg = context.packageName
    // Candidates are tried in this order of preference.
    val intents = mutableListOf<Intent>()
    when (oemFamily()) {
        OemFamily.XIAOMI -> {
            intents += Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                putExtra("extra_pkgname", pkg)
            }
            intents += Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        }
        OemFamily.COLOROS -> {
            intents += Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            intents += Intent().setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
            intents += Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
        }
        OemFamily.VIVO -> {
            intents += Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            intents += Intent().setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
        }
        OemFamily.HUAWEI -> {
            intents += Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            intents += Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        }
        else -> {}
    }
    // The app details screen is appended for every family, so the list is never empty.
    intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
    // A missing component makes startActivity throw; that is caught and the next candidate is
    // tried. The loop returns after the first one that starts, and if all fail nothing is shown.
    for (i in intents) {
        try { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) { }
    }
}

/** Whether the user has confirmed the brand lock-screen toggles (stored in shared preferences). */
fun oemLockDone(context: Context): Boolean =
    context.getSharedPreferences(PERMS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OEM_LOCK_DONE, false)

/**
 * apply() updates the in-memory value at once and writes to disk in the background.
 */
fun setOemLockDone(context: Context, value: Boolean) {
    context.getSharedPreferences(PERMS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OEM_LOCK_DONE, value).apply()
}
