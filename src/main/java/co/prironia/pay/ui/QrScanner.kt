/*
 * Shows a camera preview in Compose and turns its preview frames into decoded QR text. The camera
 * is opened once per composition, and its preview callback decodes frames only while an atomic
 * flag is armed. The first successful decode disarms the flag and hands the text to the latest
 * callback, and a new rearmKey arms it again. The SurfaceView's holder callbacks start the preview
 * once the surface exists and stop it when the surface goes. The disposable effect clears the
 * callback, then stops and releases the camera.
 */
package co.prironia.pay.ui

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera preview that decodes QR codes from the camera's preview frames. One decoded text goes to
 * [onCode]; then it waits until [rearmKey] changes before it reports again. The camera is released
 * when the scanner leaves the screen.
 */
@Suppress("DEPRECATION")
@Composable
fun QrScanner(onCode: (String) -> Unit, rearmKey: Int, modifier: Modifier = Modifier) {
    // The preview callback is created once, so reading onCode through this state makes it call the
    // lambda the caller passed most recently.
    val report by rememberUpdatedState(onCode)
    val armed = remember { AtomicBoolean(true) }
    // Runs on first composition and again on each new rearmKey, so a caller changes the key to
    // accept the next code after handling one.
    LaunchedEffect(rearmKey) { armed.set(true) }

    // If the camera fails to open, this is null and every camera?. call below does nothing.
    val camera = remember { runCatching { Camera.open() }.getOrNull() }
    DisposableEffect(camera) {
        camera?.setDisplayOrientation(90)
        camera?.setPreviewCallback { frame, cam ->
            if (armed.get()) {
                val size = cam.parameters.previewSize
                val text = decodeQr(frame, size.width, size.height)
                // compareAndSet lets only one frame report even when two decode before the flag is
                // seen as false, and later frames are skipped until re-armed.
                if (text != null && armed.compareAndSet(true, false)) report(text)
            }
        }
        onDispose {
            // The callback is cleared before stopping and releasing, so no frame is handed to the
            // decoder for a camera being released.
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        }
    }

    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        runCatching {
                            camera?.setPreviewDisplay(holder)
                            camera?.startPreview()
                        }
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        runCatching { camera?.stopPreview() }
                    }
                })
            }
        },
        modifier = modifier,
    )
}

/** The text of a QR code in an NV21 preview frame (its luminance plane comes first), or null. */
private fun decodeQr(frame: ByteArray, width: Int, height: Int): String? =
    try {
        // The crop is the whole frame, so only its first width*height bytes, the luminance plane,
        // are read, and the image is not mirrored.
        val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    }
