package com.dratetor.gen2.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cookie and query encoding that the session's CSRF token and server routes rest on. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {

    @Test
    fun percentEncodingKeepsUnreservedAndEscapesTheRestAsUtf8() {
        assertEquals("a-Z_0.~9", percentEncoded("a-Z_0.~9"))
        assertEquals("%20%2F%0A%C3%A9", percentEncoded(" /\né"))
        assertEquals("x /\né=%", percentDecoded(percentEncoded("x /\né=%")))
    }

    @Test
    fun percentDecodingKeepsAPercentWithoutTwoHexDigits() {
        assertEquals("100%", percentDecoded("100%"))
        assertEquals("%zz%4", percentDecoded("%zz%4"))
        assertEquals("a+b", percentDecoded("a%2Bb"))
    }
}
