package com.dratetor.gen2.ui.menu

/** How a screen is composed. */
enum class ScreenKind {
    /**
     * Only ASSISTANT is treated specially: it also needs AI_CONNECT held.
     */
    FORM,

    DASHBOARD,

    SPHERE,

    SCOUT,

    DAYBOOK,

    /** The AI chat surface. */
    ASSISTANT,
}
