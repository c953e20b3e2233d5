/*
 * Renders single composables with createComposeRule, without an activity or server, feeding them
 * plain lambdas and mutableStateOf holders so each test can count callback calls and watch state
 * change after clicks.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UiShellTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun wizardShowsTheCheckOfTheChosenModeAndSwitchesMode() {
        // Held here so the mode callback's write recomposes the wizard in the new mode.
        val mode = mutableStateOf(SetupMode.Local)
        rule.setContent {
            // The local check is set to Error with a hint and the relay check to Success; the
            // wizard shows only the result for the current mode.
            SetupWizard(
                mode.value, { mode.value = it }, {}, {},
                false, SetupCheckState(SetupCheckStatus.Error, "PC yanıt vermedi", "API anahtarını kontrol et."),
                true, SetupCheckState(SetupCheckStatus.Success, "Relay hazır", ""),
                false, "", {},
            )
        }
        // In local mode the local result, its hint and "PC'yi bul" are shown and the relay line is
        // not.
        rule.onNodeWithText("Yerel bağlantı: PC yanıt vermedi").assertExists()
        rule.onNodeWithText("API anahtarını kontrol et.").assertExists()
        rule.onNodeWithText("PC'yi bul").assertExists()
        rule.onNodeWithText("Relay bağlantı: Relay hazır").assertDoesNotExist()

        // The click calls the mode callback, which writes Relay into the state; the recomposed
        // wizard swaps the local lines for the relay ones.
        rule.onNodeWithText("Uzak").performClick()
        assertEquals(SetupMode.Relay, mode.value)
        rule.onNodeWithText("Relay bağlantı: Relay hazır").assertExists()
        rule.onNodeWithText("Relay bağlantı doğrulandı.").assertExists()
        rule.onNodeWithText("PC'yi bul").assertDoesNotExist()
    }

    @Test
    fun syncTabShowsToolbarActionsDetailsAndSavesOnSwitch() {
        var refreshed = 0
        var backupSaved = 0
        val backupEnabled = mutableStateOf(false)
        // No-op callbacks for every argument the test does not observe.
        val u = {}
        val s: (String) -> Unit = {}
        val b: (Boolean) -> Unit = {}
        rule.setContent {
            // Positional arguments; only backupEnabled, its setter, the { backupSaved++ } callback
            // and the { refreshed++ } callback are observed.
            SyncTab(
                false, b, "http://127.0.0.1:1", s, "k", s, "", s, "", s, "", s, "", emptyList(), s, u, u, {}, u, "", s,
                backupEnabled.value, { backupEnabled.value = it }, false, b, false, b, false, b, null, { backupSaved++ }, u,
                false, b, false, b, false, b, false, b, null, false, b, false, b, u, u, u, u,
                emptyList(), u, {}, emptyList(), emptyList(), emptyList(), null, null,
                { refreshed++ }, {}, u, {}, u, u, false, u, u, u, u, u, u, false, false, b, false, b,
                null, null, false, "", u, u, u, u,
            )
        }
        rule.onNodeWithText("Yenile").performClick()
        assertEquals(1, refreshed)

        // The security section stays hidden until "Detaylar" is clicked.
        rule.onNodeWithText("Güvenlik durumu").assertDoesNotExist()
        rule.onNodeWithText("Detaylar").performClick()
        rule.onNodeWithText("Detayları gizle").assertExists()

        // Scrolls the switch into view first; the click flips the state and calls the save
        // callback once.
        rule.onNodeWithText("Otomatik kamera yedeği").performScrollTo().performClick()
        assertEquals(true, backupEnabled.value)
        assertEquals(1, backupSaved)
        // Scrolls the scrollable container until the security section is composed.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Güvenlik durumu"))
        rule.onNodeWithText("Güvenlik durumu").assertExists()
    }

    @Test
    fun lockOverlayBlocksTheScreenUntilUnlockIsAsked() {
        var underneath = 0
        var unlock = 0
        rule.setContent {
            Box {
                Button(onClick = { underneath++ }) { Text("Alttaki düğme") }
                // Stacked above the button inside the Box.
                AppLockOverlay { unlock++ }
            }
        }
        // The click lands on the overlay, so the button's counter stays 0.
        rule.onNodeWithText("Alttaki düğme").performClick()
        assertEquals(0, underneath)
        rule.onNodeWithText("Kilidi aç").performClick()
        assertEquals(1, unlock)
    }
}
