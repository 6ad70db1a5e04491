package co.prironia.pay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.prironia.pay.ui.PrironiaFooter
import kotlinx.coroutines.delay

@Composable
fun ConfirmationScreen(
    amount: String,
    payer: String,
    note: String,
    autoCloseMs: Long,
    onSend: (phone: String?) -> Unit,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    var showShare by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    val scale = remember { Animatable(0f) }
    LaunchedEffect(amount, payer) {
        // Snapping to 0 first makes a new amount or payer replay the 500 ms pop-in from nothing
        // instead of staying at full size.
        scale.snapTo(0f)
        scale.animateTo(1f, tween(500))
    }
    // Auto-close after the delay, unless the share dialog is open
    LaunchedEffect(amount, payer, showShare) {
        if (!showShare) {
            // Any change to showShare cancels this wait. Closing the dialog restarts the full
            // autoCloseMs rather than resuming, so the screen never closes while the dialog is
            // open.
            delay(autoCloseMs)
            onClose()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0B7A4B), Color(0xFF0E9E63)))),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(150.dp).scale(scale.value),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = size.width
                    // Radius w/2 fills the box only because size(150.dp) keeps it square.
                    drawCircle(Color.White, radius = w / 2f)
                    // Checkmark points are fractions of the canvas, so the mark scales with the
                    // box. At 150 dp the stroke is 12 dp (8% of width).
                    val p = Path().apply {
                        moveTo(w * 0.28f, size.height * 0.52f)
                        lineTo(w * 0.44f, size.height * 0.68f)
                        lineTo(w * 0.74f, size.height * 0.34f)
                    }
                    drawPath(
                        p,
                        Color(0xFF0E9E63),
                        style = Stroke(w * 0.08f, cap = StrokeCap.Round)
                    )
                }
            }
            Text(
                "¡Pago recibido!",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 24.dp)
            )
            // "\$" is a literal dollar sign before the interpolated amount, so "120.50" shows as
            // "$120.50". The amount is printed exactly as passed, with no formatting.
            Text(
                "\$$amount",
                color = Color.White,
                fontSize = 54.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp)
            )
            // A blank payer leaves out the "de …" line completely.
            if (payer.isNotBlank()) {
                Text(
                    "de $payer",
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 22.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            // A blank note adds no text and no 14 dp gap.
            if (note.isNotBlank()) {
                Text(
                    note,
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 14.dp)
                )
            }

            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFF0B7A4B)
                )
            ) {
                Icon(Icons.Outlined.Check, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Confirmar y guardar cambios", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            OutlinedButton(
                onClick = { showShare = true },
                border = BorderStroke(1.5.dp, Color.White),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White
                )
            ) {
                Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Enviar comprobante a WhatsApp", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            TextButton(onClick = onClose, modifier = Modifier.padding(top = 2.dp)) {
                Text("Cerrar", color = Color.White)
            }
        }
        // Box stacks its children, so the footer sits at the bottom on top of the centered column.
        PrironiaFooter(
            modifier = Modifier.align(Alignment.BottomCenter),
            whiteText = true
        )

        // Send hides the dialog and clears the field before calling onSend with the saved number,
        // so reopening starts empty. This path always passes a non-null string.
        if (showShare) {
            AlertDialog(
                onDismissRequest = { showShare = false },
                title = { Text("Enviar comprobante") },
                text = {
                    Column {
                        Text(
                            "Escribe el WhatsApp del cliente. Se abrirá WhatsApp con el comprobante (con el nombre del pagador) listo para enviar.",
                            fontSize = 13.sp
                        )
                        // padding on an empty Spacer gives an 8 dp vertical gap.
                        Spacer(Modifier.padding(top = 8.dp))
                        // Input keeps only digits and '+', cut to 15 characters, so "+52 (555)
                        // 000-1234" becomes "+525550001234". Send is enabled only with at least 10
                        // digits; '+' does not count toward that.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { v -> phone = v.filter { c -> c.isDigit() || c == '+' }.take(15) },
                            label = { Text("WhatsApp del cliente (ej. 5550001234)") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { showShare = false; val p = phone; phone = ""; onSend(p) },
                        enabled = phone.filter { c -> c.isDigit() }.length >= 10
                    ) { Text("Enviar") }
                },
                dismissButton = { TextButton(onClick = { showShare = false }) { Text("Cancelar") } }
            )
        }
    }
}
