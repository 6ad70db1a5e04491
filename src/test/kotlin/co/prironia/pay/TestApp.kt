package co.prironia.pay

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import co.prironia.pay.data.Pairing
import co.prironia.pay.data.PairingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** Shared by the tests: the backend stand-in, the app's state, and MainActivity as the launcher starts it. */
object TestApp {
    val backend by lazy { Backend().also { System.setProperty("prironia.api", it.base) } }
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Pairs this device for real with a code the panel issued. */
    fun paired(): Pairing = runBlocking {
        PairingStore.clear(app)
        Ops.pair(app, backend.issueCode(), backend.base).getOrThrow()
    }

    fun unpaired() = runBlocking { backend; PairingStore.clear(app) }

    fun stored(): Pairing? = runBlocking { PairingStore.pairingFlow(app).first() }

    /** Compose's test rule with effects run on the main thread, as the app runs them. */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(Dispatchers.Main)

    /** FileProvider keeps the folders of the first test that used it; each Robolectric test has its own. */
    fun forgetFileProviderFolders() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** The next activity started with [action] (or as [match] says), passing over others such as the permission request. */
    fun started(action: String? = null, match: (Intent) -> Boolean = { it.action == action }): Intent? {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
