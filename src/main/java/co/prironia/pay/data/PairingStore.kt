/*
 * Keeps the device pairing (secret, business name and API base) in a preferences DataStore and
 * exposes it as a flow. save writes all three keys in one edit, and clear wipes the store. Readers
 * get a Pairing only once both the secret and the API base are present.
 */
package co.prironia.pay.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences file, where the pairing is kept. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pairing")

object PairingStore {
    private val KEY_SECRET = stringPreferencesKey("device_secret")
    private val KEY_BUSINESS = stringPreferencesKey("business_name")
    private val KEY_API = stringPreferencesKey("api_base")

    /** Flujo del par emparejado, o null si aún no se emparejó. */
    fun pairingFlow(context: Context): Flow<Pairing?> =
        context.dataStore.data.map { prefs ->
            val secret = prefs[KEY_SECRET]
            val business = prefs[KEY_BUSINESS]
            val api = prefs[KEY_API]
            // A missing or blank secret or API base gives null, even if other keys are set. A
            // missing business name falls back to a default label instead.
            if (secret.isNullOrBlank() || api.isNullOrBlank()) null
            else Pairing(secret, business ?: "Tu negocio", api)
        }

    suspend fun save(context: Context, pairing: Pairing) {
        context.dataStore.edit {
            it[KEY_SECRET] = pairing.deviceSecret
            it[KEY_BUSINESS] = pairing.businessName
            it[KEY_API] = pairing.apiBase
        }
    }

    suspend fun clear(context: Context) {
        // Removes every preference in this store, not just the three pairing keys.
        context.dataStore.edit { it.clear() }
    }
}
