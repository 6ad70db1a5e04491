/*
 * Draws a single centered row with a small logo followed by an attribution caption, and the caller
 * can switch the caption colour to suit the background.
 */
package co.prironia.pay.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.prironia.pay.R

/**
 * The caller's modifier is extended with top and bottom padding, not replaced, and whiteText
 * selects a 90%-opaque white caption instead of the fixed opaque colour.
 */
@Composable
fun PrironiaFooter(modifier: Modifier = Modifier, whiteText: Boolean = false) {
    Row(
        modifier = modifier.padding(top = 8.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The content description gives screen readers the product name for the logo.
        Image(
            painter = painterResource(R.drawable.prironia_logo),
            contentDescription = "Prironia Pay",
            modifier = Modifier.size(18.dp),
        )
        // There is a fixed 7 dp gap between the 18 dp logo and the caption.
        Spacer(Modifier.width(7.dp))
        Text(
            text = "Soportado por Prironia Pay",
            color = if (whiteText) Color.White.copy(alpha = 0.90f) else Color(0xFF191659),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
