package co.prironia.pay

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

/**
 * Motor único de voz (TTS) compartido por la app.
 *
 * Intenta primero el motor de Google y, si no inicializa, reintenta una vez
 * con el motor por defecto del sistema. Fuerza un locale en español y elige
 * la voz local de mejor calidad disponible.
 */
object Tts {

    private const val TAG = "PrironiaPay"
    private const val GOOGLE_TTS = "com.google.android.tts"

    private var engine: TextToSpeech? = null
    private var ready = false

    // Locale en español que realmente quedó seleccionado (para re-aplicarlo en
    // cada speak).
    private var chosenLocale: Locale = Locale("es")

    // Cascada de locales en español, en orden de preferencia.
    private val SPANISH = listOf(
        Locale("es", "US"), Locale("es", "CO"), Locale("es", "MX"),
        Locale("es", "ES"), Locale("es")
    )

    /** Inicializa el motor si todavía no existe. Usa applicationContext. */
    fun init(context: Context) {
        // The engine stays set even if both init attempts fail, so this does nothing until
        // shutdown() clears it.
        if (engine != null) return
        val app = context.applicationContext
        // Primario: el motor de Google. Si en el callback NO queda listo,
        // shutdown y reintento contra el default del sistema (fallbackToDefault).
        initWith(app, GOOGLE_TTS, fallbackToDefault = true)
    }

    private fun initWith(app: Context, enginePkg: String?, fallbackToDefault: Boolean) {
        val listener = TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                configure()
                // Set only after configure(), so isReady() means the locale, voice and listener
                // are already applied.
                ready = true
            } else if (fallbackToDefault) {
                // Motor primario no utilizable → una sola reintentada contra el
                // default. Evita el bucle: fallbackToDefault=false en el reintento.
                engine?.shutdown()
                engine = null
                // A null package means the system default engine; false stops any further retry.
                initWith(app, null, fallbackToDefault = false)
            }
        }
        // configure() reads engine, so this assignment must happen before the init callback runs.
        engine = if (enginePkg != null) TextToSpeech(app, listener, enginePkg)
                 else TextToSpeech(app, listener)
    }

    private fun configure() {
        val tts = engine ?: return
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        forceSpanish(tts)
        tts.setSpeechRate(0.98f)
        tts.setPitch(1.0f)
        Log.i(TAG, "TTS listo · locale=$chosenLocale · voz=${tts.voice?.name} · engine=${tts.defaultEngine}")
        // Log por utterance: confirma desde logcat si cada anuncio empezó,
        // terminó o falló.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                Log.i(TAG, "TTS onStart id=$utteranceId")
            }
            override fun onDone(utteranceId: String?) {
                Log.i(TAG, "TTS onDone id=$utteranceId")
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                Log.w(TAG, "TTS onError id=$utteranceId")
            }
            override fun onError(utteranceId: String?, errorCode: Int) {
                Log.w(TAG, "TTS onError id=$utteranceId code=$errorCode")
            }
        })
    }

    /**
     * Fuerza el primer locale en español que el motor acepte y, si hay, fija
     * la mejor voz para él. Si ninguno se acepta, intenta con español genérico.
     */
    private fun forceSpanish(tts: TextToSpeech) {
        for (loc in SPANISH) {
            val r = try { tts.setLanguage(loc) } catch (_: Exception) { TextToSpeech.LANG_NOT_SUPPORTED }
            // Any "available" result is accepted; an exception counts as unsupported. The first
            // accepted locale wins, so es-US beats es-CO.
            if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) {
                chosenLocale = loc
                bestVoiceFor(tts, loc)?.let { tts.setVoice(it) }
                return
            }
        }
        // The result is ignored and chosenLocale keeps its previous value.
        try { tts.setLanguage(Locale("es")) } catch (_: Exception) {}
    }

    /**
     * Elige la voz de mayor calidad del idioma del locale, descartando las que
     * requieren conexión de red.
     */
    private fun bestVoiceFor(tts: TextToSpeech, loc: Locale): Voice? {
        return try {
            tts.voices
                ?.filter { it.locale.language == loc.language && !it.isNetworkConnectionRequired }
                ?.maxByOrNull { it.quality }
        } catch (_: Exception) {
            null
        }
    }

    fun speak(text: String) {
        val tts = engine
        // Only a null engine is rejected; calls before initialization finishes still go through
        // and are logged by result.
        if (tts == null) { Log.w(TAG, "speak() ignorado: motor TTS aún no inicializado"); return }
        // Re-aplica el locale elegido justo antes del anuncio.
        try { tts.setLanguage(chosenLocale) } catch (_: Exception) {}
        // QUEUE_FLUSH cuts off whatever is playing or queued; every call reuses the same utterance
        // id.
        val r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "prironia_payment")
        Log.i(TAG, "speak(\"$text\") → ${if (r == TextToSpeech.SUCCESS) "OK" else "ERROR($r)"}")
    }

    /** ¿Terminó de inicializar el motor? */
    fun isReady() = ready

    fun shutdown() {
        engine?.shutdown()
        engine = null
        // Clearing engine lets a later init() build a fresh one.
        ready = false
    }
}
