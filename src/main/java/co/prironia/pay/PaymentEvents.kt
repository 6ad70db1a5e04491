package co.prironia.pay

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** One payment as the push carries it; amount stays the text the backend sent. */
data class PaymentData(val amount: String, val payer: String, val business: String, val reference: String)

/**
 * In-app payment bus. [emit] asks the foreground app to show the confirmation ([flow], collected
 * by MainActivity while resumed); [signal] tells an open charge that a payment arrived ([paid],
 * collected by CobrarScreen). Both are called from plain code and drop the event when no one
 * collects.
 */
object PaymentEvents {
    private val shown = MutableSharedFlow<PaymentData>(extraBufferCapacity = 16)
    private val signals = MutableSharedFlow<PaymentData>(extraBufferCapacity = 16)

    val flow: SharedFlow<PaymentData> = shown
    val paid: SharedFlow<PaymentData> = signals

    fun emit(payment: PaymentData) {
        shown.tryEmit(payment)
    }

    fun signal(payment: PaymentData) {
        signals.tryEmit(payment)
    }
}
