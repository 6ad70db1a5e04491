/*
 * Defines fixed Compose text lambdas to be passed as label and button content, each drawing a
 * single Text, some styled with theme colors.
 */
package co.prironia.pay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import co.prironia.pay.ui.theme.PrironiaMuted
import co.prironia.pay.ui.theme.PrironiaNavy

// Textos fijos de CobrarScreen.
internal val montoEnPesosLabel: @Composable () -> Unit = { Text("Monto en pesos") }
/**
 * The escaped dollar renders a literal $ instead of starting a string template.
 */
internal val dollarSignText: @Composable () -> Unit = { Text("\$", color = PrironiaNavy, fontWeight = FontWeight.Bold) }
/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so these lambdas can
 * be handed to them directly.
 */
internal val volverButtonText: @Composable RowScope.() -> Unit = { Text("Volver", color = PrironiaMuted) }
internal val volverAlInicioButtonText: @Composable RowScope.() -> Unit = { Text("Volver al inicio", color = PrironiaMuted) }
