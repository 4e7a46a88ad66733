/*
 * Loads the generated compose resources the way the library does at run time: fonts by path from
 * the app's assets, and drawables as bytes through Res.readBytes. The tests first fix the set of
 * resource names, so a font or drawable that is added or removed fails here before it can fail on
 * screen.
 */
package com.dratetor.gen2.ui.resources

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The compose resources the themes and the wordmark name load the way the library loads them: fonts from the app's
 * assets, drawables as bytes.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Robolectric's application context supplies the asset manager that both the font paths and
     * the resolver read from.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everyThemeFontLoadsAsATypeface() {
        // The exact key set is checked first, so the loop below covers every font and no others.
        assertEquals(setOf("dm_sans", "jetbrains_mono", "nunito", "plus_jakarta_sans"), Res.allFontResources.keys)
        val resolver = createFontFamilyResolver(context)
        for (name in Res.allFontResources.keys) {
            // Res.font's resources load through Font(path, assets), as here: from the app's assets.
            val path = "composeResources/com.dratetor.gen2.ui.resources/font/$name.woff2"
            // The first four bytes of each file must be the TrueType version signature named in
            // the assertion, whatever the file's extension.
            val head = context.assets.open(path).use { it.readNBytes(4) }
            assertEquals("$name is a TrueType font", listOf<Byte>(0, 1, 0, 0), head.toList())
            val font = Font(path, context.assets)
            // The resolver turns the family into a platform typeface at normal weight and style; a
            // null value means the font could not be loaded.
            val typeface = resolver.resolve(FontFamily(font), FontWeight.Normal, FontStyle.Normal, FontSynthesis.All).value
            assertNotNull(name, typeface)
        }
    }

    @Test
    fun everyDrawableReadsAsAnImage() = runBlocking {
        // The exact key set is checked first, so the loop covers every drawable.
        assertEquals(setOf("app_logo", "app_name"), Res.allDrawableResources.keys)
        for (name in Res.allDrawableResources.keys) {
            // readBytes suspends, which is why this test body runs inside runBlocking.
            val bytes = Res.readBytes("drawable/$name.png")
            // decodeByteArray returns null for bytes it cannot decode, so the not-null check is
            // the real test that the file is an image.
            val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            assertNotNull(name, image)
            assertTrue(name, image.width > 0 && image.height > 0)
        }
    }
}
