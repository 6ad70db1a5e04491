package co.prironia.pay

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import co.prironia.pay.data.PairingStore
import co.prironia.pay.ui.theme.FiruxpayappTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Full-screen payment confirmation (shown over the lock screen, see the manifest). A newer
 * payment delivered while it is open replaces the one shown.
 */
class ConfirmationActivity : ComponentActivity() {

    private val payment = mutableStateOf(PaymentData("0", "", "", ""))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tts.init(this)
        show(intent)
        setContent {
            FiruxpayappTheme {
                val p = payment.value
                ConfirmationScreen(
                    amount = p.amount,
                    payer = titleCaseName(p.payer),
                    note = listOf(p.business, if (p.reference.isBlank()) "" else "Ref. ${p.reference}")
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    autoCloseMs = AUTO_CLOSE_MS,
                    onSend = { phone -> lifecycleScope.launch { sendReceipt(p, phone.orEmpty()) } },
                    onConfirm = { finish() },
                    onClose = { finish() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        val p = PaymentData(
            intent.getStringExtra("amount") ?: "0",
            intent.getStringExtra("payer_name").orEmpty(),
            intent.getStringExtra("business_name").orEmpty(),
            intent.getStringExtra("reference").orEmpty(),
        )
        payment.value = p
        lifecycleScope.launch {
            // A voice engine started just now needs a moment before it can speak.
            withTimeoutOrNull(3_000) { while (!Tts.isReady()) delay(100) }
            Tts.speak(paymentPhrase(p.amount, p.payer))
        }
    }

    /** Downloads the payment's receipt and hands it to WhatsApp for [phone]. */
    private suspend fun sendReceipt(p: PaymentData, phone: String) {
        val pairing = PairingStore.pairingFlow(this).first()
        val url = pairing?.let { Ops.receiptUrl(it.apiBase, p.reference) }
        val file = url?.let { Ops.downloadToCache(this, it, "comprobante-${p.reference}.pdf") }
        if (file == null) {
            Toast.makeText(this, "El comprobante aún no está disponible. Intenta más tarde.", Toast.LENGTH_LONG).show()
            return
        }
        val share = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .setPackage("com.whatsapp")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            .putExtra(Intent.EXTRA_TEXT, "Comprobante del pago de ${titleCaseName(p.payer)}")
            .putExtra("jid", "${phone.filter { it.isDigit() }}@s.whatsapp.net")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(share)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "WhatsApp no está instalado.", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val AUTO_CLOSE_MS = 20_000L

        /** The intent that shows [payment] here, from any context. */
        fun intent(context: Context, payment: PaymentData): Intent =
            Intent(context, ConfirmationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("amount", payment.amount)
                .putExtra("payer_name", payment.payer)
                .putExtra("business_name", payment.business)
                .putExtra("reference", payment.reference)
    }
}
