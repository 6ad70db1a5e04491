/*
 * Checks what the app shows on launch. With no stored pairing, the pairing screen appears and
 * notification permission is requested. With a stored pairing, the listening screen appears and
 * the listening service runs in the foreground with an ongoing notification.
 */
package co.prironia.pay

import android.Manifest
import android.app.Notification
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = TestApp.composeRule()

    @Test
    fun withNothingStoredShowsPairingAndAsksForNotifications() {
        TestApp.unpaired()
        TestApp.launch().onActivity {
            // The first permission asked for on launch must be POST_NOTIFICATIONS.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions[0])
        }
        compose.waitForText("Vincular dispositivo")
        compose.onNodeWithText("Prefiero escribir el código").assertIsDisplayed()
    }

    @Test
    fun withPairingStoredShowsListeningAndStartsTheService() {
        TestApp.paired()
        TestApp.launch()
        compose.waitForText(TestApp.backend.businessName)
        compose.onNodeWithText("Cobrar").assertIsDisplayed()
        val listening = shadowOf(TestApp.app).nextStartedService
        assertEquals(ListeningService::class.java.name, listening.component!!.className)
        // Robolectric only records the start, so the service is built from the recorded intent and
        // started by hand to read its foreground notification.
        val service = Robolectric.buildService(ListeningService::class.java, listening).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }
}
