/*
 * Closed set of four value kinds; declaration order fixes ordinals.
 */
package com.dratetor.gen2.ui.sphere

enum class LocaleKind {
    NUMBER,
    COUNT,
    DATE,
    DATETIME,
}
