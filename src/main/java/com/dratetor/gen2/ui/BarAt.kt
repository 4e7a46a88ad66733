package com.dratetor.gen2.ui

/** Loading bar state for [Page]: hidden, or shown in one of two modes. */
internal enum class BarAt {
    NONE,
    TOP,
    /**
     * Only NOW passes true as LoadingBar's second argument.
     */
    NOW
}
