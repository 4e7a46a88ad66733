/*
 * Declares an empty day-book spec map, so no day books exist.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.daybook.DayBookSpec

val dayBookSpecs: Map<String, DayBookSpec> = emptyMap()
