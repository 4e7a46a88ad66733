/*
 * Pairs each kind of auth form field with the software keyboard to show and an optional autofill
 * hint.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.text.input.KeyboardType

enum class FieldKind(val keyboard: KeyboardType, val content: ContentType?) {
    /**
     * Plain text has no autofill hint, which is why content is nullable.
     */
    TEXT(KeyboardType.Text, null),
    EMAIL(KeyboardType.Email, ContentType.EmailAddress),
    /**
     * Usernames reuse the email keyboard.
     */
    USERNAME(KeyboardType.Email, ContentType.Username),
    PASSWORD(KeyboardType.Password, ContentType.Password),
    NEW_PASSWORD(KeyboardType.Password, ContentType.NewPassword),
    /**
     * Codes get a masked numeric keyboard and the SMS one-time-code autofill hint.
     */
    CODE(KeyboardType.NumberPassword, ContentType.SmsOtpCode),
    FIRST_NAME(KeyboardType.Text, ContentType.PersonFirstName),
    LAST_NAME(KeyboardType.Text, ContentType.PersonLastName),
}
