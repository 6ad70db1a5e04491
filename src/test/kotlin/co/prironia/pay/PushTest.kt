/*
 * Tests how payment pushes are handled. It covers the messaging service's notification and the
 * confirmation activity it starts, and the banner drawn over other apps when overlays are allowed.
 * It also covers the confirmation screen's spoken message and receipt sharing, and token refresh.
 * Each push comes from a real charge made with Ops and paid at the backend, so its data has the
 * shape the service reads. Before each test the speech engine is shut down and FileProvider's
 * cache cleared, so neither carries state over.
 */
package co.prironia.pay

import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import co.prironia.pay.messaging.PrironiaMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val compose = TestApp.composeRule()
    private val backend = TestApp.backend
    /**
     * JUnit makes a new instance per test, so each test gets its own service.
     */
    private val service = Robolectric.setupService(PrironiaMessagingService::class.java)
    /**
     * A getter, so each read sees the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun freshVoiceAndFolders() {
        Tts.shutdown()
        TestApp.forgetFileProviderFolders()
    }

    /** A charge of the paired business, paid by [payer]: the push data the backend sends. */
    private fun paidPush(payer: String): Map<String, String> {
        // Pairs afresh and charges 25,000. The returned map is the data the backend pushes for
        // that payment.
        val charge = runBlocking { Ops.charge(TestApp.paired(), 25_000, "").getOrThrow() }
        return backend.pay(charge.reference, payer)
    }

    @Test
    fun paymentPushNotifiesAndOpensTheConfirmationWhileTheAppIsInFront() {
        val push = paidPush("carlos ruiz")
        TestApp.launch()
        compose.waitForText("Escuchando pagos")
        // A push whose type is not a payment must post nothing.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "promo", "amount" to "1")))
        assertTrue(notifications.isEmpty())

        service.onMessageReceived(RemoteMessage(push))
        val shown = notifications.single()
        assertEquals("prironia_payments", shown.channelId)
        assertNotNull(shown.fullScreenIntent)
        // With the app in front, the service also starts ConfirmationActivity. The amount, the
        // payer as received and the reference travel as extras.
        val confirmation = TestApp.started { it.component?.className == ConfirmationActivity::class.java.name }!!
        assertEquals("25.000", confirmation.getStringExtra("amount"))
        assertEquals("carlos ruiz", confirmation.getStringExtra("payer_name"))
        assertEquals(push["reference"], confirmation.getStringExtra("reference"))
    }

    @Test
    fun withOverlayAllowedThePaymentIsDrawnOverOtherAppsAndOpensTheConfirmationWhenTouched() {
        ShadowSettings.setCanDrawOverlays(true)
        val push = paidPush("ana")
        service.onMessageReceived(RemoteMessage(push))
        val banner = Shadow.extract<ShadowWindowManagerImpl>(TestApp.app.getSystemService(WindowManager::class.java)).views.single() as TextView
        // The banner shows the amount with a dollar sign and a thousands dot, and the payer
        // capitalized, so "ana" becomes "Ana".
        assertEquals("💰 Pago recibido\n\$25.000\nde Ana", banner.text.toString())
        banner.performClick()
        assertEquals(push["reference"], shadowOf(TestApp.app).nextStartedActivity.getStringExtra("reference"))
    }

    @Test
    fun confirmationSpeaksThePaymentAndSendsTheReceiptToWhatsApp() {
        val push = paidPush("jhon pérez")
        // Builds the PaymentData from the push's four fields, the same values the service passes
        // on.
        val payment = PaymentData(push.getValue("amount"), push.getValue("payer_name"), push.getValue("business_name"), push.getValue("reference"))
        val scenario = ActivityScenario.launch<ConfirmationActivity>(ConfirmationActivity.intent(TestApp.app, payment))
        compose.waitForText("de Jhon Pérez")
        // Three seconds of main-looper time let the delayed speech run before its text is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        // The spoken amount has no thousands dot, and only the payer's first name is spoken,
        // "jhon" as "Yon".
        assertEquals("Pago recibido. 25000 pesos. De Yon.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        compose.onNodeWithText("Enviar comprobante a WhatsApp").performClick()
        // The spaced local number becomes digits only, 3001234567, with no country code added, in
        // the jid extra.
        compose.onNode(hasSetTextAction()).performTextInput("300 123 4567")
        compose.onNodeWithText("Enviar").performClick()
        var share: Intent? = null
        compose.waitUntil(10_000) { share = TestApp.started(Intent.ACTION_SEND); share != null }
        assertEquals("com.whatsapp", share!!.`package`)
        assertEquals("3001234567@s.whatsapp.net", share!!.getStringExtra("jid"))
        val receipt = TestApp.app.contentResolver.openInputStream(share!!.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!
        // The shared stream must be a PDF, checked by its "%PDF" header.
        assertTrue(receipt.readBytes().decodeToString().startsWith("%PDF"))

        val newer = ConfirmationActivity.intent(TestApp.app, payment.copy(amount = "9.000", payer = "luisa"))
        // A newer payment handed to the running activity must replace the one shown.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, newer) }
        compose.waitForText("de Luisa")
        compose.onNodeWithText("Confirmar y guardar cambios").performClick()
        // Confirming must finish the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun newTokenReachesTheBackendForTheStoredPairing() {
        val pairing = TestApp.paired()
        // The new token must be stored at the backend under the paired device's secret.
        service.onNewToken("token-nuevo")
        assertEquals("token-nuevo", backend.devices.getValue(pairing.deviceSecret).fcmToken)
    }
}
