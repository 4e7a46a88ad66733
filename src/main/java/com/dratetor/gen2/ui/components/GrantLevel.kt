package com.dratetor.gen2.ui.components

/** The three rungs the checklist offers. */
enum class GrantLevel(val label: String) {
    /**
     * Declaration order fixes ordinal and entries order: VIEW, EDIT, DELETE.
     */
    VIEW("View"),
    EDIT("Edit"),
    DELETE("Delete"),
}
