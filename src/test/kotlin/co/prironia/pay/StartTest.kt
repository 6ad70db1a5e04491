package co.prironia.pay

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
        assertEquals(ListeningService::class.java.name, shadowOf(TestApp.app).nextStartedService.component!!.className)
    }
}
