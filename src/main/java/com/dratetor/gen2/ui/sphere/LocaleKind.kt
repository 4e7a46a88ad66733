package com.dratetor.gen2.ui.sphere

internal enum class LocaleKind {
    NUMBER,
    COUNT,
    DATE,
    DATETIME,
}
