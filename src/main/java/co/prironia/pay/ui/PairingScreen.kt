/*
 * Runs device pairing from one composable. A camera scan or a typed eight-character code both end
 * in the local submit helper, which calls Ops.pair on the screen's coroutine scope and turns the
 * outcome into a loading flag and a user-facing error text. All state is remembered locally.
 * manual switches between the scanner and the text field. rearm is a counter passed to QrScanner
 * as its rearmKey. hasCamera starts from the current permission and is then updated by the
 * permission launcher.
 */
package co.prironia.pay.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import co.prironia.pay.Ops
import co.prironia.pay.ui.theme.PrironiaBlue
import co.prironia.pay.ui.theme.PrironiaDanger
import co.prironia.pay.ui.theme.PrironiaMuted
import co.prironia.pay.ui.theme.PrironiaNavy
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Vinculación con el panel. Dos rutas: escanear el QR del panel o teclear el
 * código.
 */
@Composable
fun PairingScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var manual by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Increased after a failed scan or a pairing link without a code; every change alters the
    // rearmKey handed to QrScanner.
    var rearm by remember { mutableIntStateOf(0) }

    // Seeded from the permission held at first composition; after that, only the launcher result
    // below changes it.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED,
        )
    }
    val camLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCamera = granted }

    // Vincular con un código (escaneado o tecleado).
    fun submit(raw: String, api: String, fromScan: Boolean) {
        // Blocks a second pairing while one is running, so a scan that fires again mid-request is
        // dropped; the manual button reads the same flag.
        if (loading) return
        loading = true
        error = null
        Log.i("PrironiaPay", "vincular · enviando api=$api (scan=$fromScan)")
        scope.launch {
            // Failures are read from the returned Result. loading is cleared before the branch, so
            // the spinner goes away on success and on failure alike.
            val result = Ops.pair(ctx, raw, api)
            loading = false
            if (result.isFailure) {
                val e = result.exceptionOrNull()
                // Order matters. A 422 status is matched before other HTTP codes; a 500, for
                // example, gives "El servidor respondió 500…". Otherwise, a message containing
                // "token de notificaciones" in any case is shown as it is. Anything else,
                // including a null exception, gets the generic connection text.
                error = when {
                    e is HttpException && e.code() == 422 ->
                        "Código inválido o expirado. Genera uno nuevo en el panel."
                    e is HttpException ->
                        "El servidor respondió ${e.code()}. Intenta de nuevo."
                    e?.message?.contains("token de notificaciones", true) == true ->
                        e?.message
                    else -> "No se pudo conectar. Revisa tu internet e inténtalo de nuevo."
                }
                Log.w("PrironiaPay", "vincular FALLÓ: $error")
                // Only failures that came from a scan re-arm the scanner. The 1200 ms delay runs
                // in the same coroutine, so the error text is already on screen while it waits.
                if (fromScan) {
                    // Re-armar para escanear otro código tras un breve respiro.
                    delay(1200)
                    rearm += 1
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            "Vincular dispositivo",
            color = PrironiaNavy,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "En tu panel Prironia: Ajustes → App de confirmación → Vincular dispositivo.",
            color = PrironiaMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )

        if (!manual) {
            // ── Escanear QR ──
            if (hasCamera) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    QrScanner(
                        onCode = { value ->
                            val uri = runCatching { Uri.parse(value) }.getOrNull()
                            if (uri != null && uri.scheme == "firuxpay" && uri.host == "pair") {
                                // A link without a code parameter yields an empty string, which
                                // re-arms the scanner below instead of submitting.
                                val c = uri.getQueryParameter("code") ?: ""
                                // Only the default server (same scheme, host and port) is trusted;
                                // a QR that names another one pairs against the default.
                                val def = Ops.defaultApiBase()
                                val home = Uri.parse(def)
                                val api = uri.getQueryParameter("api")
                                    ?.takeIf { val a = Uri.parse(it); a.scheme == home.scheme && a.host == home.host && a.port == home.port }
                                    ?: def
                                Log.i("PrironiaPay", "QR parseado · api=$api")
                                if (c.isNotBlank()) submit(c, api, true) else rearm += 1
                            } else {
                                // Permite también escanear solo el código.
                                Log.i("PrironiaPay", "QR sin esquema firuxpay, uso valor crudo")
                                // Raw values ignore any api and go to the default base. Unlike
                                // typed codes, they are not uppercased or cut to eight characters.
                                submit(value, Ops.defaultApiBase(), true)
                            }
                        },
                        rearmKey = rearm,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                Text(
                    "Apunta la cámara al código del panel",
                    color = PrironiaMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
            } else {
                // The scanner is not composed until permission is granted. Setting hasCamera from
                // the launcher result recomposes this branch into the scanner.
                PrimaryButton("Permitir cámara para escanear") {
                    camLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        } else {
            // ── Código manual ──
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.uppercase(Locale.ROOT).take(8) },
                label = { Text("Código") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = PrironiaBlue,
                    focusedBorderColor = PrironiaBlue,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // Enabled only at exactly eight characters and with no request running. The field
            // above uppercases with Locale.ROOT and keeps only the first eight characters, so a
            // longer paste is cut.
            PrimaryButton(
                text = "Vincular",
                // Base por defecto del producto.
                onClick = { submit(code, Ops.defaultApiBase(), false) },
                enabled = code.length == 8 && !loading,
            )
        }

        Spacer(Modifier.height(14.dp))
        // Switching mode clears the error but keeps code, so a typed code survives a trip to the
        // scanner and back.
        GhostButton(if (manual) "Prefiero escanear el QR" else "Prefiero escribir el código") {
            manual = !manual
            error = null
        }

        // Shown under the toggle in both modes. submit clears error when it sets loading, so the
        // spinner and an old message do not appear together.
        if (loading) {
            Spacer(Modifier.height(20.dp))
            CircularProgressIndicator(color = PrironiaBlue)
        }
        error?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = PrironiaDanger, textAlign = TextAlign.Center)
        }
    }
}
