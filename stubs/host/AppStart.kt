// The app's host for a run: Robolectric stands in for the phone. This starts the backend
// stand-in on this machine, points the app's default API base at it (system property
// prironia.api), launches MainActivity as the launcher does and prints what the screen shows.
// Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import co.prironia.pay.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val texts = SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }
        app.waitUntil(10_000) { app.onAllNodes(texts).fetchSemanticsNodes().size > 1 }
        println("── MainActivity shows ──")
        app.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        println("── panel: pairing code ${backend.issueCode()} at ${backend.base} ──")
    }

    companion object {
        val backend = Backend().also { System.setProperty("prironia.api", it.base) }
    }
}
