package com.dratetor.gen2.ui.scout

/** How a value reads. */
enum class ScoutValueKind { TEXT, INTEGER, DECIMAL, BOOLEAN, DATE, DATETIME, ENUM, PERIOD }
