package co.prironia.pay

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A banner drawn over other apps (overlay permission) that announces a payment. */
object PaymentOverlay {
    private const val SHOW_MS = 8_000L

    /** Shows [payment] on top of whatever is on screen; false when the window can't be added. */
    fun show(context: Context, payment: PaymentData): Boolean =
        // Windows are added on the main thread; pushes arrive on a worker thread.
        if (Looper.myLooper() == Looper.getMainLooper()) addWindow(context, payment)
        else runBlocking(Dispatchers.Main) { addWindow(context, payment) }

    private fun addWindow(context: Context, payment: PaymentData): Boolean {
        val wm = context.getSystemService(WindowManager::class.java) ?: return false
        val payer = if (payment.payer.isBlank()) "" else "\nde ${titleCaseName(payment.payer)}"
        val view = TextView(context).apply {
            text = "💰 Pago recibido\n$${payment.amount}$payer"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xFF0E9E63.toInt())
            setPadding(48, 64, 48, 64)
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        val remove = Runnable { if (view.isAttachedToWindow) wm.removeView(view) }
        view.setOnClickListener {
            remove.run()
            context.startActivity(ConfirmationActivity.intent(context, payment))
        }
        return try {
            wm.addView(view, params)
            Tts.init(context)
            Tts.speak(paymentPhrase(payment.amount, payment.payer))
            Handler(Looper.getMainLooper()).postDelayed(remove, SHOW_MS)
            true
        } catch (_: Exception) {
            false
        }
    }
}
