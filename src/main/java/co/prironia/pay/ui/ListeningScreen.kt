package co.prironia.pay.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import co.prironia.pay.AppUpdate
import co.prironia.pay.Ops
import co.prironia.pay.RecentResult
import co.prironia.pay.UpdateInfo
import co.prironia.pay.data.Pairing
import co.prironia.pay.data.RecentResponse
import co.prironia.pay.hasAutoOpenPermission
import co.prironia.pay.hasFullScreenPermission
import co.prironia.pay.oemHelp
import co.prironia.pay.oemLockDone
import co.prironia.pay.openAutoOpenSettings
import co.prironia.pay.openFullScreenSettings
import co.prironia.pay.openOemLockPermissions
import co.prironia.pay.setOemLockDone
import co.prironia.pay.titleCaseName
import co.prironia.pay.ui.theme.PrironiaAmber
import co.prironia.pay.ui.theme.PrironiaGreen
import co.prironia.pay.ui.theme.PrironiaInk
import co.prironia.pay.ui.theme.PrironiaMuted
import co.prironia.pay.ui.theme.PrironiaNavy
import kotlinx.coroutines.launch

/**
 * Home while paired: the business, its recent payments (reloaded each time the app resumes), the
 * setup checklist, and the update offer. A 401 from the backend means the business unlinked this
 * device from the web: [onRemotePurge].
 */
@Composable
fun ListeningScreen(
    pairing: Pairing,
    buildTag: String,
    onCobrar: () -> Unit,
    onDebugTrigger: () -> Unit,
    onUnlink: () -> Unit,
    onRemotePurge: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var resumes by remember { mutableIntStateOf(0) }
    var recent by remember { mutableStateOf<RecentResponse?>(null) }
    var logo by remember { mutableStateOf<Bitmap?>(null) }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    var oemDone by remember { mutableStateOf(oemLockDone(context)) }
    val oem = remember { oemHelp() }

    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumes++ }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
    // The observer reports the first resume as soon as it is added, so 0 loads nothing.
    LaunchedEffect(resumes) {
        if (resumes == 0) return@LaunchedEffect
        when (val r = Ops.recent(pairing)) {
            is RecentResult.Ok -> {
                recent = r.response
                if (logo == null) logo = Ops.loadImage(r.response.businessLogo)
            }
            RecentResult.Revoked -> onRemotePurge()
            RecentResult.Error -> {}
        }
    }
    LaunchedEffect(pairing) { update = AppUpdate.check(pairing.apiBase) }
    val overlayOk = remember(resumes) { hasAutoOpenPermission(context) }
    val fullScreenOk = remember(resumes) { hasFullScreenPermission(context) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            logo?.let {
                Image(it.asImageBitmap(), "Logo del negocio", Modifier.size(56.dp).clip(CircleShape))
                Spacer(Modifier.width(12.dp))
            }
            Column {
                Text(recent?.businessName ?: pairing.businessName, color = PrironiaNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Escuchando pagos", color = PrironiaGreen, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Cobrar", onClick = onCobrar)

        SectionTitle("Últimos pagos")
        val payments = recent?.payments.orEmpty()
        if (payments.isEmpty()) Text("Aún no hay pagos.", color = PrironiaMuted)
        payments.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("\$${p.amount}", color = PrironiaNavy, fontWeight = FontWeight.Bold, modifier = Modifier.width(110.dp))
                Text(p.payerName?.let(::titleCaseName) ?: "—", color = PrironiaInk, modifier = Modifier.weight(1f))
                Text(p.at.orEmpty(), color = PrironiaMuted, fontSize = 12.sp)
            }
        }

        SectionTitle("Configuración")
        SetupItem("Mostrar sobre otras apps", overlayOk) { openAutoOpenSettings(context) }
        SetupItem("Notificaciones a pantalla completa", fullScreenOk) { openFullScreenSettings(context) }
        oem?.let { help ->
            SetupItem("Pantalla de bloqueo en ${help.label}", oemDone) { openOemLockPermissions(context) }
            if (!oemDone) {
                help.toggles.forEach { Text("• $it", color = PrironiaMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 24.dp)) }
                GhostButton("Ya los activé") {
                    setOemLockDone(context, true)
                    oemDone = true
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        GhostButton("Simular pago de prueba", onDebugTrigger)
        GhostButton("Desvincular dispositivo", onUnlink)
        Text(buildTag, color = PrironiaMuted, fontSize = 11.sp)
    }

    update?.let { info ->
        AlertDialog(
            // A forced update can't be dismissed.
            onDismissRequest = { if (!info.forceUpdate && !downloading.value) update = null },
            title = { Text("Nueva versión ${info.versionName}") },
            text = {
                Column {
                    Text(info.releaseNotes)
                    if (downloading.value) {
                        LinearProgressIndicator({ progress.intValue / 100f }, Modifier.fillMaxWidth().padding(top = 12.dp))
                        Text("Descargando… ${progress.intValue}%", fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { downloadUpdate(context, info, downloading, progress) } },
                    enabled = !downloading.value,
                ) { Text("Descargar") }
            },
            dismissButton = if (info.forceUpdate) null else {
                { TextButton(onClick = { update = null }) { Text("Más tarde") } }
            },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = PrironiaNavy, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 24.dp, bottom = 8.dp))
}

/** One checklist line: done, or a button that opens its settings. */
@Composable
private fun SetupItem(label: String, done: Boolean, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (done) "✓" else "!", color = if (done) PrironiaGreen else PrironiaAmber, fontWeight = FontWeight.Bold, modifier = Modifier.width(24.dp))
        Text(label, color = PrironiaInk, modifier = Modifier.weight(1f))
        if (!done) TextButton(onClick = onOpen) { Text("Activar") }
    }
}
