package co.prironia.pay.messaging

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import co.prironia.pay.ConfirmationActivity
import co.prironia.pay.PaymentData
import co.prironia.pay.PaymentEvents
import co.prironia.pay.PaymentOverlay
import co.prironia.pay.R
import co.prironia.pay.data.ApiClient
import co.prironia.pay.data.PairingStore
import co.prironia.pay.data.TokenRequest

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Recibe el push FCM cuando el pago se confirma.
 * payload data mensajes: { type:"payment", amount, reference, payer_name, business_name }
 *
 * Flujo:
 *  1. Señala el pago (PaymentEvents) → la pantalla QR salta a "¡Pagado!"
 *  2. Muestra notificación con fullScreenIntent → overlay/pantalla aunque
 *     la app no esté abierta; tocarla abre ConfirmationActivity.
 */
class PrironiaMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.i(TAG, "onMessageReceived from=${message.from} data=$data")
        // Only pushes whose "type" is exactly "payment" go on. A missing or different type returns
        // before any signal or notification.
        if (data["type"] != "payment") {
            Log.w(TAG, "push ignorado (type='${data["type"]}' != 'payment')")
            return
        }

        // A missing amount is shown as "0". A missing reference becomes "", so all such pushes
        // share hashCode 0 and replace one another's notification and PendingIntent.
        val amount = data["amount"] ?: "0"
        val payerName = data["payer_name"] ?: ""
        val businessName = data["business_name"] ?: ""
        val reference = data["reference"].orEmpty()
        val payment = PaymentData(amount, payerName, businessName, reference)

        // 1) Señal in-app: si la pantalla QR está abierta, salta a "¡Pagado!"
        PaymentEvents.signal(payment)

        // Estado del dispositivo para elegir el mecanismo de despliegue
        val locked = try {
            (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        } catch (_: Exception) { false }
        val canDraw = try { Settings.canDrawOverlays(this) } catch (_: Exception) { false }
        val canFsi = try {
            // canUseFullScreenIntent exists only from API 34. Older versions, and a failing check,
            // count as allowed, while the other two checks fall back to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
            } else true
        } catch (_: Exception) { true }
        Log.i(TAG, "estado: locked=$locked canOverlay=$canDraw canUseFsi=$canFsi ref=$reference")

        val intent = Intent(this, ConfirmationActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses a
            // ConfirmationActivity already on the stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("amount", amount)
            putExtra("payer_name", payerName)
            putExtra("business_name", businessName)
            putExtra("reference", reference)
        }

        // 2) Overlay sobre-todo (canal principal)
        var done = false
        // The overlay is tried only while unlocked. When locked, only the direct start or the
        // full-screen notification can show the payment.
        if (!locked && canDraw) {
            done = PaymentOverlay.show(this, payment)
            Log.i(TAG, "overlay → handled=$done")
        }
        // 2b) Pantalla completa directa si el overlay no se mostró y hay
        // permiso de dibujar sobre otras apps.
        if (!done && canDraw) {
            try { startActivity(intent); done = true; Log.i(TAG, "startActivity directo OK (locked=$locked)") }
            catch (e: Exception) { Log.w(TAG, "startActivity directo bloqueado: ${e.message}") }
        }
        // 3) Respaldo: notificación con fullScreenIntent (si el SO/OEM lo permite)
        // 4) Si nada de lo anterior desplegó y el teléfono no está bloqueado,
        //    emitir el pago por PaymentEvents.
        if (!done && !locked) {
            // Unlike the earlier signal, this runs only when nothing was shown and the phone is
            // unlocked.
            PaymentEvents.emit(payment)
            Log.i(TAG, "emit PaymentEvents (foreground, sin overlay)")
        }

        // The request code equals the notification id. UPDATE_CURRENT makes a later push with the
        // same reference overwrite these extras.
        val pi = PendingIntent.getActivity(
            this, reference.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val payerMsg = if (payerName.isNotBlank()) "de $payerName" else "Bre-B"
        // The notification is posted on every path, even after the overlay or activity was shown.
        val notification = NotificationCompat.Builder(this, "prironia_payments")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("💰 Pago recibido")
            .setContentText("$$amount $payerMsg")
            // MAX + vibración → aparece como heads-up
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVibrate(longArrayOf(0, 250, 120, 250))
            .setAutoCancel(true)
            // Se enciende la pantalla y abre la activity de confirmación
            .setFullScreenIntent(pi, true)
            .build()

        try {
            NotificationManagerCompat.from(this).notify(reference.hashCode(), notification)
            Log.i(TAG, "notificación publicada ref=$reference")
        } catch (_: SecurityException) { /* permiso POST_NOTIFICATIONS no concedido */ }
    }

    /** FCM rotó el token de este celular → re-vincularlo con el backend. */
    override fun onNewToken(token: String) {
        Log.i(TAG, "onNewToken: ${token.take(16)}…")
        // Callback síncrono de FCM: se bloquea hasta leer el pairing (suspend).
        runBlocking {
            try {
                val pairing = PairingStore.pairingFlow(applicationContext)
                    .first() ?: return@runBlocking
                val api = ApiClient.create(pairing.apiBase)
                api.refreshToken(
                    ApiClient.bearer(pairing.deviceSecret),
                    TokenRequest(fcmToken = token)
                )
            } catch (_: Exception) { /* best-effort */ }
        }
    }

    companion object { private const val TAG = "PrironiaPay" }
}
