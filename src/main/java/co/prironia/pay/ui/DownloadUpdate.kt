/*
 * Runs an update download that mirrors its progress into Compose state, then hands the downloaded
 * file to the installer.
 */
package co.prironia.pay.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import co.prironia.pay.AppUpdate
import co.prironia.pay.UpdateInfo

internal suspend fun downloadUpdate(
    context: Context,
    info: UpdateInfo,
    downloading: MutableState<Boolean>,
    progress: MutableIntState,
) {
    downloading.value = true
    // Progress is reset before downloading, so a value left over from an earlier run is not shown.
    progress.intValue = 0
    val file = AppUpdate.download(context, info.apkUrl) { progress.intValue = it }
    downloading.value = false
    // A null file from the download skips installation.
    if (file != null) AppUpdate.install(context, file)
}
