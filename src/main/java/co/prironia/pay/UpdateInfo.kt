/*
 * Carries one update's version code and name, APK URL, release notes and force flag.
 */
package co.prironia.pay

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean
)
