/*
 * MainActivity starts text-to-speech, copies the open-cobrar extra from launch and new intents
 * into a Compose state, and hosts AppRoot. AppRoot requests notification permission and, while the
 * activity is resumed, turns each PaymentEvents item into a ConfirmationActivity launch. It maps
 * PairingStore's pairing flow to Loading, Unpaired or Paired, which picks the screen shown. Once
 * paired it starts ListeningService and switches between the charge and listening screens, taking
 * the open-cobrar flag into its own state and then resetting it. Top-level helpers check and open
 * the overlay and full-screen-intent settings pages.
 */
package co.prironia.pay

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import co.prironia.pay.data.PairingStore
import co.prironia.pay.ui.CobrarScreen
import co.prironia.pay.ui.ListeningScreen
import co.prironia.pay.ui.PairingScreen
import co.prironia.pay.ui.PrironiaFooter
import co.prironia.pay.ui.theme.FiruxpayappTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // set when the activity is launched (or re-launched) with EXTRA_OPEN_COBRAR
    private val openCobrar = mutableStateOf(false)

    /**
     * Tts.init and the first read of the extra both happen before setContent, so AppRoot's first
     * composition already sees the requested open-cobrar value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Build tag and device info go to logcat; no payment content is logged here.
        Log.i("PrironiaPay", "MainActivity onCreate — build \"$BUILD_TAG\"")
        // The OEM family is logged by its enum name, from the same detection that drives the
        // lock-screen help.
        Log.i("PrironiaPay", "device: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · oem=${oemFamily().name}")
        enableEdgeToEdge()
        Tts.init(this)
        // The flag is false when the launching intent has no such extra.
        openCobrar.value = intent.getBooleanExtra(EXTRA_OPEN_COBRAR, false)
        setContent {
            FiruxpayappTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(openCobrar = openCobrar)
                }
            }
        }
    }

    /**
     * setIntent makes later reads of intent return this newest one. The flag is only ever set to
     * true here, so a relaunch without the extra leaves a pending request in place; AppRoot sets
     * it back to false once it has consumed it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_COBRAR, false)) openCobrar.value = true
    }

    companion object {
        const val EXTRA_OPEN_COBRAR = "open_cobrar"

        // build tag written to logcat on startup
        const val BUILD_TAG = "prueba 16 · desvincular web↔app"
    }
}

/**
 * Permiso de superposición sobre otras apps (overlay).
 */
fun hasAutoOpenPermission(context: Context): Boolean =
    Settings.canDrawOverlays(context)

/**
 * Opens the system page for this app's overlay permission. NEW_TASK is added because the context
 * may not be an activity, and any failure to start the page is swallowed, so nothing happens then.
 */
fun openAutoOpenSettings(context: Context) {
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
    }
}

/**
 * Notificaciones a pantalla completa — Android 14 (SDK 34)+.
 */
fun hasFullScreenPermission(context: Context): Boolean {
    // Below SDK 34 this reports the permission as granted without any check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    // If the check throws, it also reports granted, so a failure never sends the user to settings.
    return try {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        nm.canUseFullScreenIntent()
    } catch (_: Exception) {
        true
    }
}

fun openFullScreenSettings(context: Context) {
    // Below SDK 34 this does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
        }
    }
}

/**
 * AppRoot is the single Compose root. Its three Unit-keyed effects start once when it enters
 * composition and stop when it leaves.
 */
@Composable
private fun AppRoot(openCobrar: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // Permiso POST_NOTIFICATIONS (Android 13+)
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* resultado ignorado */ }
    
    // The request is made on every entry into composition on SDK 33 and later. Its result is
    // ignored, so a denial does not change the UI.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Lanzar ConfirmationActivity cuando la app está en foreground.
    // Se recolecta con repeatOnLifecycle(RESUMED): sólo corre cuando la actividad
    // está resumida, y la detiene al pausar (nunca recolecta en segundo plano).
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(Unit) {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            PaymentEvents.flow.collect { data ->
                Log.i("PrironiaPay", "foreground: lanzando confirmación ref=${data.reference}")
                // CLEAR_TOP reuses an existing ConfirmationActivity in the task by clearing the
                // activities above it, instead of stacking a second one. These extra names must
                // stay in step with whatever reads them in ConfirmationActivity.
                val intent = Intent(context, ConfirmationActivity::class.java)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                intent.putExtra("amount", data.amount)
                intent.putExtra("payer_name", data.payer)
                intent.putExtra("business_name", data.business)
                intent.putExtra("reference", data.reference)
                context.startActivity(intent)
            }
        }
    }

    // Estado de emparejamiento leído de PairingStore.
    // Empieza como Loading hasta que llega el primer valor.
    val state = remember { mutableStateOf<PairState>(PairState.Loading) }
    // Every emission replaces the state. A null pairing gives Unpaired, so clearing the store
    // sends the UI back to the pairing screen.
    LaunchedEffect(Unit) {
        PairingStore.pairingFlow(context).collect { p ->
            state.value = if (p == null) PairState.Unpaired else PairState.Paired(p)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Contenido principal (pairing / listening). Ocupa todo el espacio
        // disponible para que el footer quede alineado al borde inferior.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Loading shows only a spinner until the first value comes from PairingStore.
            when (val s = state.value) {
                PairState.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                PairState.Unpaired -> PairingScreen()

                is PairState.Paired -> {
                    val pairing = s.pairing

                    // Arrancar el servicio de escucha en cuanto tenemos pairing.
                    LaunchedEffect(pairing.deviceSecret) {
                        // Keyed by deviceSecret, the start runs when the paired branch first
                        // composes and again only if the secret changes, not on every
                        // recomposition.
                        ListeningService.start(context)
                    }

                    // The flag lives inside the Paired branch, so leaving Paired and coming back
                    // resets it to false.
                    val showCobrar = remember { mutableStateOf(false) }
                    // When the activity flag turns true, it is copied here and the shared flag is
                    // reset to false, so a later intent with the extra can trigger again. The
                    // reset changes the key and reruns the effect, which then does nothing.
                    LaunchedEffect(openCobrar.value) {
                        if (openCobrar.value) {
                            showCobrar.value = true
                            openCobrar.value = false
                        }
                    }

                    if (showCobrar.value) {
                        CobrarScreen(
                            pairing = pairing,
                            onDone = { showCobrar.value = false },
                        )
                    } else {
                        // The debug trigger sends a fixed sample payment through the same
                        // PaymentEvents path, so it leads to the confirmation launch above while
                        // the activity is resumed. The millisecond suffix gives each test
                        // reference a distinct value.
                        ListeningScreen(
                            pairing = pairing,
                            buildTag = MainActivity.BUILD_TAG,
                            onCobrar = { showCobrar.value = true },
                            onDebugTrigger = {
                                PaymentEvents.emit(
                                    PaymentData(
                                        amount = "50.000",
                                        payer = "Carlos Ejemplo",
                                        business = pairing.businessName,
                                        reference = "TEST-${System.currentTimeMillis()}",
                                    )
                                )
                            },
                            onUnlink = {
                                scope.launch {
                                    // The service is stopped before the pair is undone. The screen
                                    // changes only when PairingStore's flow later reports no
                                    // pairing.
                                    ListeningService.stop(context)
                                    Ops.unpair(context, pairing)
                                }
                            },
                            onRemotePurge = {
                                scope.launch {
                                    // Unlike unlink, a remote purge calls no Ops method; it stops
                                    // the service, clears local storage and shows a toast.
                                    ListeningService.stop(context)
                                    // Borra el emparejamiento guardado en el celular.
                                    PairingStore.clear(context)
                                    Toast.makeText(
                                        context,
                                        "Este dispositivo se desvinculó desde el panel.",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            },
                        )
                    }
                }
            }
        }

        // Firma Prironia en toda pantalla (vinculación y operación).
        PrironiaFooter(
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}
