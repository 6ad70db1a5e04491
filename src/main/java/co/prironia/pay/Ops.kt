package co.prironia.pay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log

import co.prironia.pay.data.ApiClient
import co.prironia.pay.data.ChargeLimits
import co.prironia.pay.data.ChargeRequest
import co.prironia.pay.data.ChargeResponse
import co.prironia.pay.data.DEFAULT_API_BASE
import co.prironia.pay.data.PairRequest
import co.prironia.pay.data.Pairing
import co.prironia.pay.data.PairingStore

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser

import java.io.File
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

import retrofit2.HttpException

/**
 * Operaciones cliente contra la API del backend.
 */
object Ops {

    /** Vincula el dispositivo con un código de vinculación y guarda el emparejamiento. */
    suspend fun pair(context: Context, code: String, apiBase: String): Result<Pairing> {
        // Normalized so codes typed in lowercase or with padding still match.
        val clean = code.trim().uppercase()
        Log.i(TAG, "pair() inicio · code=$clean · api=$apiBase")

        return try {
            // Token FCM con límite de tiempo (8 s): si no llega, se falla rápido
            // y con mensaje claro en vez de quedarnos esperando.
            val token = withTimeoutOrNull(8_000) { FirebaseMessaging.getInstance().token.await() }
            // withTimeoutOrNull gives null on timeout, so a timeout and a blank token both end
            // here. This happens before any API call, so nothing is stored.
            if (token.isNullOrBlank()) {
                Log.w(TAG, "pair() sin token FCM (¿Play Services desactualizado/sin internet?)")
                return Result.failure(IllegalStateException("Sin token de notificaciones. Revisa Google Play Services e internet."))
            }
            Log.i(TAG, "pair() token FCM OK · len=${token.length}")

            val api = ApiClient.create(apiBase)
            val res = api.pair(PairRequest(clean, token, Build.MODEL ?: "Android", androidId(context)))
            Log.i(TAG, "pair() ÉXITO · negocio='${res.businessName}' · secretLen=${res.deviceSecret.length}")
            val p = Pairing(res.deviceSecret, res.businessName, apiBase)
            // Saved only after the backend answered. Any exception above skips this, leaving the
            // previous stored pairing untouched.
            PairingStore.save(context, p)
            Result.success(p)
        } catch (e: Exception) {
            val http = e as? HttpException
            // Reading the error body can itself throw. It is guarded so the original exception is
            // still the one logged and returned.
            val body = try { http?.response()?.errorBody()?.string() } catch (_: Exception) { null }
            Log.w(TAG, "pair() FALLÓ · http=${http?.code()} · api=$apiBase · err=${e.message} · body=$body")
            Result.failure(e)
        }
    }

    /** Genera un cobro nuevo en el comercio vinculado. */
    suspend fun charge(pairing: Pairing, amount: Long, concept: String): Result<ChargeResponse> =
        try {
            val api = ApiClient.create(pairing.apiBase)
            Result.success(api.charge(ApiClient.bearer(pairing.deviceSecret), ChargeRequest(amount, concept)))
        } catch (e: Exception) {
            // The original exception is replaced by a plain Exception carrying only the backend
            // message or the fallback text.
            Result.failure(Exception(errorMessage(e, "No se pudo generar el cobro. Intenta de nuevo.")))
        }

    /** Límites de cobro del comercio, leídos de la respuesta de recent. Null si la API falla. */
    suspend fun limits(pairing: Pairing): ChargeLimits? =
        try {
            val api = ApiClient.create(pairing.apiBase)
            api.recent(ApiClient.bearer(pairing.deviceSecret)).chargeLimits
        } catch (_: Exception) { null }

    /** Extrae el mensaje del backend (`{"message":"…"}`) de un error HTTP. */
    private fun errorMessage(e: Exception, fallback: String): String {
        // Non-HTTP failures, such as no network, always get the fallback.
        val http = e as? HttpException ?: return fallback
        val body = try { http.response()?.errorBody()?.string() } catch (_: Exception) { null }
        if (!body.isNullOrBlank()) {
            try {
                // The body must be a JSON object with a string "message". Anything else, or a
                // blank message, falls through to the fallback.
                val msg = JsonParser.parseString(body).asJsonObject.get("message")?.asString
                if (!msg.isNullOrBlank()) return msg
            } catch (_: Exception) { }
        }
        return fallback
    }

    /** Fetches the recent payments. Maps 401 to [RecentResult.Revoked] so the
     * caller can force a re-link when the business unlinked from the web. */
    suspend fun recent(pairing: Pairing): RecentResult =
        try {
            val api = ApiClient.create(pairing.apiBase)
            RecentResult.Ok(api.recent(ApiClient.bearer(pairing.deviceSecret)))
        } catch (e: HttpException) {
            // Only 401 means revoked. Other HTTP codes and network errors map to Error, so a
            // transient failure never forces a re-link.
            if (e.code() == 401) {
                Log.i(TAG, "recent() 401 → desvinculado desde la web; volviendo a vincular")
                RecentResult.Revoked
            } else {
                Log.w(TAG, "recent() http=${e.code()}")
                RecentResult.Error
            }
        } catch (e: Exception) {
            Log.w(TAG, "recent() error de red: ${e.message}")
            RecentResult.Error
        }

    /** URL del recibo de [reference], o null si sigue sin estar lista tras
     * 6 intentos o si la red falla. Consulta el estado con reintentos breves
     * (1,2 s entre intentos). */
    suspend fun receiptUrl(apiBase: String, reference: String): String? {
        val api = ApiClient.create(apiBase)
        // At most 6 attempts with a 1.2 s wait after each failure, so giving up takes about 6 ×
        // 1.2 = 7.2 s of waiting plus request time. The wait also runs after the last attempt,
        // before returning null.
        repeat(6) {
            try {
                val status = api.receiptStatus(reference)
                if (!status.receiptUrl.isNullOrBlank()) return status.receiptUrl
            } catch (_: Exception) { /* aún en cola / error — reintenta */ }
            delay(1_200)
        }
        return null
    }

    /** Descarga la URL a un archivo en la caché (carpeta "receipts") y lo
     * devuelve, o null si falla. */
    suspend fun downloadToCache(context: Context, url: String, name: String): File? =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
                // An existing file with the same name is overwritten.
                val out = File(dir, name)
                URL(url).openStream().use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
                out
            } catch (_: Exception) {
                null
            }
        }

    /** Descarga una imagen desde su URL. Null si no hay URL o la red falla.
     * Se ejecuta en [Dispatchers.IO]. */
    suspend fun loadImage(url: String?): Bitmap? = withContext(Dispatchers.IO) {
        if (url.isNullOrBlank()) return@withContext null
        try {
            // decodeStream returns null for data it cannot decode, same as a network failure.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** Desvincula en el backend y borra el emparejamiento local. */
    suspend fun unpair(context: Context, pairing: Pairing) {
        try {
            val api = ApiClient.create(pairing.apiBase)
            api.unpair(ApiClient.bearer(pairing.deviceSecret))
        } catch (_: Exception) {
            // Aunque falle la red, se limpia el emparejamiento local.
        }
        // Runs even when the backend call fails, so the device always ends up unpaired locally.
        PairingStore.clear(context)
    }

    /** Base por defecto de la API; the system property prironia.api points it at another server. */
    fun defaultApiBase(): String = System.getProperty("prironia.api") ?: DEFAULT_API_BASE

    private fun androidId(context: Context): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (_: Exception) {
        null
    }

    private const val TAG = "PrironiaPay"
}
