package com.talrerio.app

import androidx.compose.ui.test.ExperimentalTestApi
import com.talrerio.app.ui.Nav
import com.talrerio.app.ui.Sheet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test fun startsOnWelcomeWithoutSession() = appTest(seed = false) {
        waitUntil(timeoutMillis = 15_000) { Nav.route == "welcome" }
        assertEquals("welcome", Nav.route)
    }
}
