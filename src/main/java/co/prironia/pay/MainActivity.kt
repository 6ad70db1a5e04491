package co.prironia.pay

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import co.prironia.pay.ui.theme.FiruxpayappTheme

class MainActivity : ComponentActivity() {

    // set when the activity is launched (or re-launched) with EXTRA_OPEN_COBRAR
    private val openCobrar = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Build tag and device info go to logcat; no payment content is logged here.
        Log.i("PrironiaPay", "MainActivity onCreate — build \"$BUILD_TAG\"")
        Log.i("PrironiaPay", "device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · Android ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT}) · oem=${oemFamily().name}")
        enableEdgeToEdge()
        Tts.init(this)
        // Absent extra reads as false, so a normal launch starts with the flag off.
        openCobrar.value = intent.getBooleanExtra(EXTRA_OPEN_COBRAR, false)
        setContent {
            FiruxpayappTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(openCobrar = openCobrar)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this launch, not the first
        // one.
        setIntent(intent)
        // Only ever sets the flag to true; a relaunch without the extra leaves the current value
        // as it is.
        if (intent.getBooleanExtra(EXTRA_OPEN_COBRAR, false)) openCobrar.value = true
    }

    companion object {
        const val EXTRA_OPEN_COBRAR = "open_cobrar"

        // build tag written to logcat on startup
        const val BUILD_TAG = "prueba 16 · desvincular web↔app"
    }
}
