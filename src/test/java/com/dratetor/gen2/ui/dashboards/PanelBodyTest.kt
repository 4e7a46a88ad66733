/*
 * Draws one panel of each kind through PanelBody, stacked in a vertically scrolling Column under
 * Robolectric. It then finds each panel's drawn figures by their text or content description. A
 * rule chain first registers ComponentActivity with the shadow package manager and only then lets
 * the compose rule start, since the compose rule hosts its content in that activity.
 */
package com.dratetor.gen2.ui.dashboards

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.dratetor.gen2.ui.dashboards.board.PanelBody
import com.dratetor.gen2.ui.dashboards.board.boardPanels
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every kind of panel draws, stacked one under another in a scrolling board. */
@RunWith(RobolectricTestRunner::class)
class PanelBodyTest {

    /** The host activity the compose rule starts; the app's manifest does not declare it. */
    private val declared = TestRule { base, _ ->
        object : Statement() {
            // Registers the activity, then runs the wrapped statement, that is the compose rule
            // and the test inside it.
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    /**
     * This has no rule annotation of its own, so it runs only through the chain below, inside the
     * registration rule.
     */
    val compose = createComposeRule()

    /**
     * The outer rule runs first, so the activity is registered before the compose rule launches
     * it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(declared).around(compose)

    /**
     * Every panel here has its section, so each one's data is non-null. Only the table column sets
     * a gauge.
     */
    private val panels = boardPanels(
        Json.parseToJsonElement(
            """
            {"insights":{"panels":[
              {"key":"c","title":"Meetings","kind":"CHART","chart":{"x":"Week","labels":["W1","W2"],"look":{"unit":"plain"},
                 "series":[{"label":"Held","values":[1,null],"colour":"profit","mark":"area"},{"label":"Missed","values":[0,2]}]}},
              {"key":"g","title":"Load","kind":"GAUGE","gauge":{"nameHeading":"Person","valueHeading":"Hours","bars":[{"label":"Ann","value":5}]}},
              {"key":"t","title":"List","kind":"TABLE","table":{"columns":[{"label":"Name"},{"label":"Share","look":{"unit":"percent","decimals":1},"gauge":"in"}],"rows":[[{"text":"Bo"},{"number":0.25}]]}},
              {"key":"s","title":"Now","kind":"STAT","stats":{"items":[{"label":"Open","value":4,"signed":true}]}},
              {"key":"p","title":"Split","kind":"PIE","pie":{"donut":true,"slices":[{"label":"In","value":3},{"label":"Out","value":1}]}}
            ]}}
            """.trimIndent(),
        ).jsonObject,
    )

    @Test
    fun `each kind draws its figures`() {
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The `!!` relies on every panel above carrying its data.
                panels.forEach { PanelBody(it.data!!, stacked = true, modifier = Modifier.fillMaxWidth()) }
            }
        }
        // The chart's description names its series labels and its x axis.
        compose.onNodeWithContentDescription("Chart of Held, Missed by Week").assertExists()
        compose.onNodeWithText("Ann").assertExists()
        // 0.25 with the percent unit and one decimal shows as "25.0%".
        compose.onNodeWithText("25.0%").assertExists()
        compose.onNodeWithText("Open").assertExists()
        // A signed value of 4 shows its sign.
        compose.onNodeWithText("+4").assertExists()
        compose.onNodeWithContentDescription("Pie of In, Out").assertExists()
    }
}
