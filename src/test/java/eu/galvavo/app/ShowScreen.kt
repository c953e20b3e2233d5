package eu.galvavo.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host: MainActivity under Robolectric, pointed at a running stand-in by
 * -Dgalvavo.baseUrl and -Dgalvavo.apiKey (both left out: a fresh install), printing the texts its
 * screen shows. Run by name only: mvn -q test -Dtest=ShowScreen [-Dgalvavo.baseUrl=... -Dgalvavo.apiKey=...]
 */
@RunWith(AndroidJUnit4::class)
class ShowScreen {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun show() {
        val baseUrl = System.getProperty("galvavo.baseUrl").orEmpty()
        if (baseUrl.isNotBlank()) {
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
                .putString("base_url", baseUrl)
                .putString("api_key", System.getProperty("galvavo.apiKey").orEmpty())
                .putBoolean("setup_wizard_completed", true)
                .commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            Thread.sleep(1500)
            compose.waitForIdle()
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
        }
    }
}
