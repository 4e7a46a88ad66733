package com.dratetor.gen2.ui.sphere

import androidx.compose.ui.test.junit4.v2.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/**
 * Where the scene page cannot run (no JavaScript here), the surface says so, so the screen can
 * put its notice up and leave the list panel to carry the job; the camera talks to it meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class SphereSurfaceTest {

    /** The host activity the compose rule starts; the app's manifest does not declare it. */
    private val declared = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(declared).around(compose)

    @Test
    fun `a page that never starts is reported unavailable`() {
        var reason: String? = null
        val camera = SphereCamera()
        val hub = ViewNode("#hub", NodeKind.TENANT, "Tenant", "Acme", "", "#336699", 1.0, false)
        compose.mainClock.autoAdvance = false
        compose.setContent {
            SphereSurface(
                layers = listOf(SceneLayer("layer-1", hub, emptyList(), null, false, null)),
                rootId = "layer-1",
                selected = null,
                theme = SceneTheme(false, "#ffffff", "#000000", "#777777", "#336699", "#993366", "system-ui"),
                camera = camera,
                select = {},
                expand = {},
                onUnavailable = { reason = it },
            )
        }
        compose.mainClock.advanceTimeBy(1_000)
        assertNull(reason)
        assertNotNull(camera.send)
        compose.mainClock.advanceTimeBy(4_000)
        assertEquals("the scene page did not start", reason)
    }
}
