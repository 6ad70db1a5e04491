package co.prironia.pay.ui

import androidx.compose.runtime.MutableState

import co.prironia.pay.PaymentData
import co.prironia.pay.data.ChargeResponse

import kotlinx.coroutines.flow.FlowCollector

// Marca el cobro como pagado cuando llega un pago con la misma referencia.
internal class PaidCollector(
    private val charge: ChargeResponse,
    private val paid: MutableState<Boolean>,
) : FlowCollector<PaymentData> {
    override suspend fun emit(value: PaymentData) {
        // Exact reference match only. Other payments are ignored, and paid is never reset to false
        // here.
        if (value.reference == charge.reference) {
            paid.value = true
        }
    }
}
