/*
 * Tests the main listening screen of a paired device. It covers its list of payments and the
 * reload on resume, being unlinked from the panel or from the app, the settings checklist, and the
 * in-app update. Charges are created with Ops and paid at the backend, either before launch or
 * while the activity is paused. Moving the activity through STARTED and RESUMED plays the user
 * leaving and coming back.
 */
package co.prironia.pay

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    @get:Rule
    val compose = TestApp.composeRule()
    private val backend = TestApp.backend

    /**
     * Creates the charge through the app's own Ops call, then has the backend mark it paid by
     * payer, so the screen finds a real payment when it fetches.
     */
    private fun paidCharge(pairing: co.prironia.pay.data.Pairing, amount: Long, payer: String) {
        val charge = runBlocking { Ops.charge(pairing, amount, "").getOrThrow() }
        backend.pay(charge.reference, payer)
    }

    @Test
    fun showsTheBusinessAndItsPaymentsAndReloadsOnResume() {
        val pairing = TestApp.paired()
        paidCharge(pairing, 15_000, "maría pérez")
        val app = TestApp.launch()
        // The payer is stored as "maría pérez" but expected as "María Pérez", and "JUAN ROJAS"
        // below as "Juan Rojas", so the screen capitalizes each word.
        compose.waitForText("María Pérez")
        compose.onNodeWithText("\$15.000").performClick()

        // Going down to STARTED and back to RESUMED triggers a resume, so the payment made in
        // between must appear without a relaunch.
        app.moveToState(Lifecycle.State.STARTED)
        paidCharge(pairing, 8_000, "JUAN ROJAS")
        app.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Juan Rojas")
    }

    @Test
    fun unlinkedFromTheWebReturnsToPairing() {
        // The backend unlinks the device before launch, so on start the app must clear the stored
        // pairing, show the pairing screen and explain with a toast.
        backend.unlink(TestApp.paired().deviceSecret)
        TestApp.launch()
        compose.waitForText("Vincular dispositivo")
        assertNull(TestApp.stored())
        assertEquals("Este dispositivo se desvinculó desde el panel.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unlinkTellsTheBackendStopsListeningAndReturnsToPairing() {
        val pairing = TestApp.paired()
        TestApp.launch()
        compose.waitForText("Desvincular dispositivo")
        compose.onNodeWithText("Desvincular dispositivo").performScrollTo().performClick()
        compose.waitForText("Vincular dispositivo")
        assertFalse(backend.devices.getValue(pairing.deviceSecret).linked)
        // The stop of the listening service is read from the last stopped-service intent that
        // Robolectric recorded.
        assertEquals(ListeningService::class.java.name, shadowOf(TestApp.app).nextStoppedService.component!!.className)
        assertNull(TestApp.stored())
    }

    @Test
    fun checklistOpensEachSettingAndShowsWhatIsDone() {
        // With this manufacturer the checklist adds its lock-screen item, and the first "Activar"
        // opens the overlay permission setting.
        ShadowBuild.setManufacturer("Xiaomi")
        TestApp.paired()
        val app = TestApp.launch()
        compose.waitForText("Pantalla de bloqueo en Xiaomi")
        compose.onAllNodesWithText("Activar")[0].performScrollTo().performClick()
        assertNotNull(TestApp.started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        compose.onNodeWithText("Ya los activé").performScrollTo().performClick()
        // "Ya los activé" marks the manufacturer step done, as oemLockDone reports.
        assertTrue(oemLockDone(TestApp.app))

        ShadowSettings.setCanDrawOverlays(true)
        app.moveToState(Lifecycle.State.STARTED)
        app.moveToState(Lifecycle.State.RESUMED)
        // Once overlays are allowed and the activity has resumed, only one "Activar" is left, and
        // it opens the full-screen intent setting.
        compose.waitUntil { compose.onAllNodesWithText("Activar").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Activar").performScrollTo().performClick()
        assertNotNull(TestApp.started(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT))
    }

    @Test
    fun updateIsOfferedAndItsApkHandedToTheInstaller() {
        // FileProvider's cached folders from an earlier test are dropped, so the downloaded APK's
        // URI resolves against this test's files.
        TestApp.forgetFileProviderFolders()
        val apk = ByteArray(300_000) { it.toByte() }
        // The version code is one above the app's, so the update counts as newer. With true as the
        // fourth argument, no "Más tarde" option may be shown.
        backend.publishUpdate(Backend.Update(BuildConfig.VERSION_CODE + 1, "1.8", "Pagos más rápidos", true, apk))
        try {
            TestApp.paired()
            TestApp.launch()
            compose.waitForText("Nueva versión 1.8")
            assertTrue(compose.onAllNodesWithText("Más tarde").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("Descargar").performClick()
            var install: Intent? = null
            compose.waitUntil(10_000) { install = TestApp.started(Intent.ACTION_VIEW); install != null }
            assertEquals("application/vnd.android.package-archive", install!!.type)
            // Reading the installer intent's content URI must return exactly the bytes the backend
            // published.
            assertTrue(apk.contentEquals(TestApp.app.contentResolver.openInputStream(install!!.data!!)!!.readBytes()))
        } finally {
            // TestApp.backend is shared by every test, so the update is withdrawn even when an
            // assertion fails.
            backend.publishUpdate(null)
        }
    }
}
