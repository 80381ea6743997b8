/*
 * Checks the app shell's navigation: the start route without a session, switching sections,
 * opening and closing a sheet, going to search and back, and a toast that hides itself. It reads
 * the routes and sheet state straight from Nav, and the chosen section from both Nav and S.
 */
package com.talrerio.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.S
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * With no session the first route the app settles on is welcome.
     */
    @Test fun startsOnWelcomeWithoutSession() = appTest {
        waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
        assertEquals("welcome", Nav.route)
    }

    @Test fun sectionsSheetsBackAndToast() {
        signedIn()
        appTest {
            waitText("Music")
            onNodeWithText("Music").performClick()
            waitUntil { Nav.section == "music" }
            // The section tapped is kept in S as well as in Nav.
            assertEquals("music", S.section)
            onNodeWithText("Menu").performClick()
            onNodeWithText("Keys").performClick()
            waitUntil { Nav.sheet?.name == "keys" }
            onNodeWithText("Close").performClick()
            waitUntil { Nav.sheet == null }
            // Navigation calls made from the test go through runOnUiThread.
            runOnUiThread { Nav.go("search", "rust") }
            waitUntil { Nav.route == "search" }
            onNodeWithText("Back").performClick()
            // Back returns to a section route with music still selected.
            waitUntil { Nav.route in Nav.SECTIONS && Nav.section == "music" }
            runOnUiThread { Nav.toast("hello toast") }
            waitText("hello toast")
            // The toast must clear itself within 6 s, with no tap.
            waitUntil(timeoutMillis = 6_000) { Nav.toastText == null }
            assertNull(Nav.toastText)
        }
    }
}
