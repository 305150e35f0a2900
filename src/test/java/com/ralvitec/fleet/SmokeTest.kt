package com.ralvitec.fleet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.ralvitec.fleet.stubs.FleetTestRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(FleetTestRunner::class)
class SmokeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnLogin() {
        rule.waitUntil(5000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Activate your account")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Activate your account").assertIsDisplayed()
    }
}
