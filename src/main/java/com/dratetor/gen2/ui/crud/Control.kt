package com.dratetor.gen2.ui.crud

// Тип элемента редактирования поля.
enum class Control {
    TEXT,
    TEXTAREA,
    PASSWORD,
    INTEGER,
    DECIMAL,
    CHECKBOX,
    DATE,           // Без времени.
    /**
     * Carries a time of day as well, unlike DATE.
     */
    DATETIME,
    CHOICE,
    REFERENCE
}
