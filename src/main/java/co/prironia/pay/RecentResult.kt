package co.prironia.pay

import co.prironia.pay.data.RecentResponse

/** What [Ops.recent] found: the payments, a device unlinked from the web (401), or a failure. */
sealed interface RecentResult {
    data class Ok(val response: RecentResponse) : RecentResult
    data object Revoked : RecentResult
    data object Error : RecentResult
}
