package com.dratetor.gen2.ui.format

/**
 * A default that the clock fills in: [TODAY] the current date, [NOW] the
 * current date and time.
 */
public enum class FieldDefault {
    /**
     * On a datetime field, TODAY stores midnight, not the current time.
     */
    TODAY,
    NOW,
}
