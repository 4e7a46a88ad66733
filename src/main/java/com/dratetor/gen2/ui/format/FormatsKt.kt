@file:JvmName("FormatsKt")

package com.dratetor.gen2.ui.format

import kotlin.time.Clock

/** Milliseconds added to the device clock by [nowMillis]. */
public var clockOffsetMillis: Long = 0L

/** The device locale's number separators, read once. */
internal val readerNumberSymbols: NumberSymbols by lazy { numberSymbols() }

/** The device clock's epoch milliseconds, shifted by [clockOffsetMillis]. */
public fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds() + clockOffsetMillis

internal fun pad(
    value: Int,
    width: Int = 2,
): String =
    value
        .toString()
        .padStart(width, '0')
