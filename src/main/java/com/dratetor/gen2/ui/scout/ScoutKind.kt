package com.dratetor.gen2.ui.scout

/**
 * How a field reads: the kinds of value Scout knows about.
 */
enum class ScoutKind { TEXT, NUMBER, DATE, DATETIME, BOOLEAN, ENUM, ROW, LIST }
