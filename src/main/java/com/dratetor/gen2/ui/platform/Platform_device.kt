package com.dratetor.gen2.ui.platform

import com.dratetor.gen2.ui.BUILD_VERSION
import kotlinx.datetime.TimeZone

/**
 * The reader's current IANA time zone id (e.g. `Europe/Oslo`), or an empty
 * string when the system id has no `Area/city` separator.
 */
fun readerTimeZone(): String =
    TimeZone.currentSystemDefault().id.takeIf { it.contains('/') } ?: ""

/**
 * Every regional IANA id beneath one of the IANA areas, sorted. Ids without
 * an `Area/city` separator and ids outside those areas are left out.
 */
fun timeZoneIds(): List<String> =
    TimeZone.availableZoneIds
        .filter { id -> id.contains('/') && AREAS.any { area -> id.startsWith("$area/") } }
        .sorted()

/**
 * Each area is matched with its trailing slash, so `Europe/Oslo` is kept while ids such as
 * `Etc/UTC` are dropped.
 */
private val AREAS = listOf(
    "Africa",
    "America",
    "Antarctica",
    "Arctic",
    "Asia",
    "Atlantic",
    "Australia",
    "Europe",
    "Indian",
    "Pacific",
)

/** The app's running version: the version it was built as. */
fun appVersion(): String = BUILD_VERSION

/**
 * Test-only switch that hides the app version, e.g. for captures. Production
 * keeps the default, which never hides the version.
 */
var versionHiddenForCapture: Boolean = false

/**
 * Reads the switch on every call, so changing it applies from the next call on.
 */
fun versionHidden(): Boolean = versionHiddenForCapture
