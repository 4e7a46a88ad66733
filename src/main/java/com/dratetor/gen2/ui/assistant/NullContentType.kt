/*
 * A content-type function that ignores its argument and always gives null.
 */
package com.dratetor.gen2.ui.assistant

val NullContentType: (Any?) -> Nothing? = { _: Any? -> null }
