package co.prironia.pay.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.prironia.pay.Ops
import co.prironia.pay.PaymentEvents
import co.prironia.pay.data.ChargeLimits
import co.prironia.pay.data.ChargeResponse
import co.prironia.pay.data.Pairing
import co.prironia.pay.ui.theme.PrironiaDanger
import co.prironia.pay.ui.theme.PrironiaGreen
import co.prironia.pay.ui.theme.PrironiaMuted
import co.prironia.pay.ui.theme.PrironiaNavy
import kotlinx.coroutines.launch

/** Cobrar: amount within the business's limits → QR to pay → "¡Pagado!" when its payment arrives. */
@Composable
fun CobrarScreen(pairing: Pairing, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var concept by remember { mutableStateOf("") }
    var limits by remember { mutableStateOf<ChargeLimits?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var charge by remember { mutableStateOf<ChargeResponse?>(null) }
    val paid = remember { mutableStateOf(false) }

    LaunchedEffect(pairing) { limits = Ops.limits(pairing) }
    // Only a payment signalled for this charge's reference marks it paid.
    LaunchedEffect(charge) { charge?.let { PaymentEvents.paid.collect(PaidCollector(it, paid)) } }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val c = charge
        when {
            c == null -> {
                Text("Cobrar", color = PrironiaNavy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = amount,
                    onValueChange = { v -> amount = v.filter { it.isDigit() }.take(9) },
                    label = montoEnPesosLabel,
                    leadingIcon = dollarSignText,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                limits?.let {
                    Text("Mínimo \$${it.min} · Máximo \$${it.max}", color = PrironiaMuted, fontSize = 13.sp)
                }
                OutlinedTextField(
                    value = concept,
                    onValueChange = { concept = it.take(60) },
                    label = { Text("Concepto (opcional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Generar QR", enabled = amount.isNotEmpty() && !loading) {
                    val value = amount.toLong()
                    val l = limits
                    error = when {
                        l != null && value < l.min -> "El monto mínimo es \$${l.min}."
                        l != null && value > l.max -> "El monto máximo es \$${l.max}."
                        else -> null
                    }
                    if (error == null) {
                        loading = true
                        scope.launch {
                            Ops.charge(pairing, value, concept.trim())
                                .onSuccess { charge = it }
                                .onFailure { error = it.message }
                            loading = false
                        }
                    }
                }
                TextButton(onClick = onDone, content = volverButtonText)
            }
            paid.value -> {
                Text("¡Pagado!", color = PrironiaGreen, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("\$${c.amount}", color = PrironiaNavy, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                Text("Ref. ${c.reference}", color = PrironiaMuted, fontSize = 13.sp)
                TextButton(onClick = onDone, content = volverAlInicioButtonText)
            }
            else -> {
                Text("Escanea para pagar", color = PrironiaNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                val qr = remember(c) {
                    c.qrBase64?.let { Base64.decode(it, Base64.DEFAULT) }
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
                qr?.let {
                    Image(it.asImageBitmap(), "QR de pago", Modifier.padding(vertical = 16.dp).size(260.dp))
                }
                Text("\$${c.amount}", color = PrironiaNavy, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                Text("Ref. ${c.reference}", color = PrironiaMuted, fontSize = 13.sp)
                Text("Esperando el pago…", color = PrironiaMuted, modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = onDone, content = volverAlInicioButtonText)
            }
        }
        if (loading) CircularProgressIndicator(Modifier.padding(top = 16.dp))
        error?.let { Text(it, color = PrironiaDanger, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp)) }
    }
}
