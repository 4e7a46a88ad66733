package com.dratetor.gen2.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The entity tables of expert mode: list, row, form, collections and pickers, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TableJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun dump(tag: String) {
        fun walk(n: SemanticsNode, depth: Int) {
            val t = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("|")
            val d = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")
            val e = n.config.getOrNull(SemanticsProperties.EditableText)
            if (t != null || d != null || e != null) println("DUMP $tag " + "  ".repeat(depth) + "t=$t d=$d e=$e")
            n.children.forEach { walk(it, depth + 1) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
    }

    /** Signs in as the admin (tenant ACME) and opens [table] from the landing's Expert lane. */
    private fun openTable(table: String) {
        compose.signIn("admin@acme.test", "admin-pass-1")
        compose.waitFor("Acme Ltd")
        compose.onNodeWithText("Acme Ltd").performClick()
        compose.waitFor("TICKTALK")
        dump("landing")
        compose.waitFor("EXPERT MODE")
        compose.onAllNodes(hasText("EXPERT MODE")).onFirst().performScrollTo().performClick()
        compose.waitFor(table)
        dump("expert")
        compose.onAllNodes(hasText(table)).onFirst().performScrollTo().performClick()
        compose.waitFor("Team stand-up")
    }

    @Test
    fun explore() {
        openTable("Calendar Event")
        dump("list")
    }
}
