package co.prironia.pay

import co.prironia.pay.data.Pairing

/** Where we are in the setup: checking, paired, or needing to pair. */
internal sealed interface PairState {
    /**
     * Only Paired carries data, which is the stored pairing.
     */
    data object Loading : PairState
    data object Unpaired : PairState
    data class Paired(val pairing: Pairing) : PairState
}
