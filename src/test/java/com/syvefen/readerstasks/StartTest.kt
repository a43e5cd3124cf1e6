/*
 * Launches the app with no account and checks that it opens on the Tasks page, which leads to an
 * account page whose connect button stays disabled.
 */
package com.syvefen.readerstasks

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Also the README's start command: prints what the Tasks page shows. */
    @Test
    fun opensOnTasksAndLeadsToTheAccountPage() {
        // Writes the semantics tree of the first screen to standard output.
        println(rule.onRoot().printToString())
        rule.onNodeWithText(rule.activity.getString(R.string.account_needed)).performClick()
        rule.onNodeWithText(rule.activity.getString(R.string.app_password)).assertExists()
        // With the fields still empty, connect cannot be pressed.
        rule.onNodeWithText(rule.activity.getString(R.string.connect)).assertIsNotEnabled()
    }
}
