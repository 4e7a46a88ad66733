package com.dratetor.gen2.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeJobs {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun dump(label: String) {
        compose.waitForIdle()
        println("=== $label")
        fun walk(n: SemanticsNode, d: Int) {
            val t = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("|") { it.text }
            val c = n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString("|")
            val e = n.config.getOrNull(SemanticsProperties.EditableText)?.text
            if (t.isNotEmpty() || c.isNotEmpty() || e != null) println("  ".repeat(d.coerceAtMost(12)) + "t=$t c=$c e=$e")
            n.children.forEach { walk(it, d + 1) }
        }
        compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println("--root"); walk(it, 0) }
    }

    private fun step(label: String, block: () -> Unit) {
        try { block() } catch (t: Throwable) { println("!!! $label failed: $t") }
        dump(label)
    }

    private fun open(label: String) {
        compose.onNodeWithContentDescription("Expand menu").performClick()
        compose.onNodeWithContentDescription("Expand all").performClick()
        compose.waitFor(label)
        compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
    }

    @Test
    fun probe() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        step("schedule") { open("Schedule"); compose.waitFor("Team stand-up") }
        step("row") { compose.onAllNodes(hasText("Team stand-up")).onFirst().performClick(); compose.waitFor("Room 1") }
        step("account") {
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onAllNodesWithContentDescription("maria", substring = true, ignoreCase = true).onFirst().performClick()
        }
        step("messages") { compose.onAllNodes(hasText("Messages")).onFirst().performClick(); compose.waitFor("Party menu") }
    }
}
