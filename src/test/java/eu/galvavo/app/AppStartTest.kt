/*
 * Launches MainActivity twice under AndroidJUnit4. The first launch has no preferences written and
 * expects the setup wizard. The second launch first writes a server address, key and wizard flag,
 * and then expects the tab screen and a working tab switch. The server is started only in the
 * second test, and @After stops it whether or not the assertions pass.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// J1: the start. A fresh install shows the setup wizard; saved settings show header, tabs and tab bar.
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * An empty compose rule hosts nothing itself; it finds the Compose content of whatever
     * activity the test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null unless the second test has started a server, so stop() has nothing to do after the
     * first test.
     */
    private var standIn: StandIn? = null

    @After
    fun stop() {
        standIn?.stop()
    }

    @Test
    fun freshInstallShowsTheSetupWizard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("GalvaVo kurulumu").assertIsDisplayed()
            compose.onNodeWithText("QR tara").assertIsDisplayed()
        }
    }

    @Test
    fun savedSettingsShowTheTabsAndATapSwitchesThem() {
        // Stored at once, before anything can throw, so @After still stops the server when a later
        // assertion fails.
        val server = StandIn.start().also { standIn = it }
        // commit writes synchronously, so MainActivity reads these values when it launches just
        // after.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("galvavo_preferences", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.baseUrl)
            .putString("api_key", server.apiKey)
            .putBoolean("setup_wizard_completed", true)
            .commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // An empty node list means the wizard title is not in the tree at all, which is
            // stronger than "not displayed".
            compose.onAllNodesWithText("GalvaVo kurulumu").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
            // The header names the tab as the tab bar does.
            compose.onAllNodesWithText("Fotoğraflar").onFirst().assertIsDisplayed()
            compose.onNodeWithText("Senkron").assertIsDisplayed()
            compose.onNodeWithText("Dosyalar").performClick()
            compose.waitForIdle()
            // After the tap the label is expected at least twice, once in the tab bar and once in
            // the header.
            assertTrue(compose.onAllNodesWithText("Dosyalar").fetchSemanticsNodes().size >= 2)
        }
    }
}
