package com.dratetor.gen2.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher, not a test of a job (its name keeps it out of `./mvnw test`):
 * starts the stand-in server, points the app's stored server setting at it, starts MainActivity
 * under Robolectric, then writes target/start.png and prints the texts on screen.
 * Run: `./mvnw test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` (`-Dstandin.port=N`
 * for a fixed port).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val standIn = StandInRule(System.getProperty("standin.port")?.toIntOrNull() ?: 0)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun start() {
        println("Stand-in server: ${standIn.server.url}")
        // The first screen is up once the session has been asked for and the sign-in card shows.
        compose.waitFor("Forgotten your password?", millis = 20_000)
        val png = File("target/start.png")
        png.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screen written to ${png.absolutePath}")
        println("Texts on screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
