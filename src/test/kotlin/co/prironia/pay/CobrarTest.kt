/*
 * Exercises the charge screen of a paired device: generating a QR for an amount, waiting for that
 * charge's payment, refusing amounts below the minimum and unauthorized requests, and opening the
 * screen from an intent extra. Each test pairs first and then opens the screen, either with the
 * main screen's button or with the extra.
 */
package co.prironia.pay

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import co.prironia.pay.messaging.PrironiaMessagingService
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CobrarTest {
    @get:Rule
    val compose = TestApp.composeRule()
    private val backend = TestApp.backend

    /**
     * Waiting for the business name ensures the paired main screen has loaded before the click,
     * and text containing "Mínimo" marks the charge form as shown.
     */
    private fun openCobrar() {
        TestApp.launch()
        compose.waitForText(backend.businessName)
        compose.onNodeWithText("Cobrar").performClick()
        compose.waitForText("Mínimo", substring = true)
    }

    private fun charge(amount: String) {
        // Types into the first editable node on screen, which is the amount field of the charge
        // form.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(amount)
        compose.onNodeWithText("Generar QR").performClick()
    }

    @Test
    fun chargeShowsItsQrAndTurnsPaidOnlyForItsOwnPayment() {
        TestApp.paired()
        openCobrar()
        charge("25000")
        compose.waitForText("Esperando el pago…")
        compose.onNodeWithContentDescription("QR de pago").assertIsDisplayed()
        compose.onNodeWithText("\$25.000").assertIsDisplayed()

        val push = Robolectric.setupService(PrironiaMessagingService::class.java)
        // This is taken to be the charge just created for 25000, so backend.charges must keep its
        // keys in creation order.
        val other = backend.charges.keys.last()
        // A payment signal for another reference must leave this screen waiting, which the next
        // assertion checks.
        PaymentEvents.signal(PaymentData("1.000", "Otro", backend.businessName, "PR-OTRA"))
        compose.waitForIdle()
        compose.onNodeWithText("Esperando el pago…").assertIsDisplayed()

        // The backend's push data for this screen's own charge goes through the messaging
        // service's onMessageReceived, which is what turns the screen to paid.
        push.onMessageReceived(RemoteMessage(backend.pay(other, "Ana Gómez")))
        compose.waitForText("¡Pagado!")
        compose.onNodeWithText("Volver al inicio").performClick()
        compose.waitForText("Escuchando pagos")
    }

    @Test
    fun amountOutsideTheLimitsAndBackendRefusalsShowTheirMessage() {
        val pairing = TestApp.paired()
        openCobrar()
        // 500 is below the 1000 minimum, so the app refuses it locally, and no charge of 500
        // reaches the backend.
        charge("500")
        compose.waitForText("El monto mínimo es \$1000.")
        assertTrue(backend.charges.values.none { it.amount == 500L })

        // After unlinking, the backend must refuse the next charge request and the screen must
        // show "No autorizado.".
        backend.unlink(pairing.deviceSecret)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("0")
        compose.onNodeWithText("Generar QR").performClick()
        compose.waitForText("No autorizado.")
    }

    @Test
    fun openCobrarExtraOpensTheChargeScreenAtStartAndLater() {
        TestApp.paired()
        val open = Intent(TestApp.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_COBRAR, true)
        // Launching with the extra must show the amount field at once. After going back, handing
        // the same intent to the running activity must open the screen again.
        ActivityScenario.launch<MainActivity>(open).onActivity { activity ->
            compose.waitForText("Monto en pesos")
            compose.onNodeWithText("Volver").performClick()
            compose.waitForText("Escuchando pagos")
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, open)
        }
        compose.waitForText("Monto en pesos")
    }
}
