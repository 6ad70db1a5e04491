/*
 * Tests pairing by typed code and by scanning a QR with the camera. A Robolectric camera shadow
 * remembers the camera whose preview callback was last set. showQr paints a QR into an NV21 frame
 * and hands it to that callback, so the scanner's real decoding runs. Tests then check the stored
 * pairing's API base and the message shown for each failure.
 */
package co.prironia.pay

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PairingTest.OpenedCamera::class])
class PairingTest {
    /** Robolectric's camera, remembered when the app starts listening to it, so the test can feed it frames. */
    @Implements(Camera::class)
    class OpenedCamera : ShadowCamera() {
        @RealObject
        lateinit var camera: Camera

        @Implementation
        override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
            super.setPreviewCallback(cb)
            // Only a non-null callback is recorded, so clearing it on dispose leaves last pointing
            // at the camera that was in use.
            if (cb != null) last = this
        }

        companion object {
            /**
             * Kept static so showQr can reach the camera the composable opened. A test that calls
             * showQr before any callback is set fails on this uninitialized property.
             */
            lateinit var last: OpenedCamera
        }
    }

    @get:Rule
    val compose = TestApp.composeRule()
    private val backend = TestApp.backend

    private fun typeCode(code: String) {
        TestApp.unpaired()
        TestApp.launch()
        compose.waitForText("Prefiero escribir el código")
        compose.onNodeWithText("Prefiero escribir el código").performClick()
        compose.onNodeWithText("Código").performTextInput(code)
        compose.onNodeWithText("Vincular").performClick()
    }

    /** Shows [text] as a QR code to the camera, as one NV21 preview frame. */
    private fun showQr(text: String) {
        val size = OpenedCamera.last.camera.parameters.previewSize
        // The code is a square whose side is the preview height; the x < matrix.width check below
        // leaves any columns past it white.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes, so a
        // 640x480 frame needs 460,800. The value 128 keeps the chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Dark modules get luminance 0 and the rest get -1, which as an unsigned byte is 255,
            // white.
            frame[y * size.width + x] = if (x < matrix.width && matrix[x, y]) 0 else -1
        }
        OpenedCamera.last.invokePreviewCallback(frame)
    }

    @Test
    fun typedCodePairsAndShowsListening() {
        // The code is lowercased so the test checks that the app accepts it regardless of case.
        typeCode(backend.issueCode().lowercase())
        compose.waitForText(backend.businessName)
        // The app's default API base comes from the prironia.api property that TestApp sets to
        // backend.base.
        assertEquals(backend.base, TestApp.stored()!!.apiBase)
    }

    @Test
    fun rejectedCodeShowsItsMessageAndStoresNothing() {
        typeCode("ZZZZ2222")
        compose.waitForText("Código inválido o expirado. Genera uno nuevo en el panel.")
        assertNull(TestApp.stored())
    }

    @Test
    fun scannedQrPairsAgainstItsOwnServerOnlyAndRearmsAfterAFailure() {
        TestApp.unpaired()
        TestApp.launch()
        compose.waitForText("Permitir cámara para escanear")
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Permitir cámara para escanear").performClick()
        compose.waitForText("Apunta la cámara al código del panel")

        // The QR carries its own api, a path under the backend that answers 404, so the failure
        // message names that status.
        showQr("firuxpay://pair?code=${backend.issueCode()}&api=${backend.base}nada/")
        compose.waitForText("El servidor respondió 404. Intenta de nuevo.")

        // Advancing 1.3 seconds of main-looper time lets the screen re-arm the scanner after
        // showing the failure, before the next frame is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        compose.waitForIdle()
        showQr("firuxpay://pair?code=AAAA2222&api=http://127.0.0.1:1/")
        compose.waitForText("Código inválido o expirado. Genera uno nuevo en el panel.")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        compose.waitForIdle()
        // A bare code with no URL must pair against the default server, so the stored apiBase is
        // backend.base.
        showQr(backend.issueCode())
        compose.waitForText(backend.businessName)
        assertEquals(backend.base, TestApp.stored()!!.apiBase)
    }
}
