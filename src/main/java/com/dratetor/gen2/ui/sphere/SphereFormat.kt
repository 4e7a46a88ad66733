package com.dratetor.gen2.ui.sphere

/** Value format of a sphere column. */
enum class SphereFormat { TEXT, NUMBER, BOOLEAN, DATE, DATETIME, ENUM }
