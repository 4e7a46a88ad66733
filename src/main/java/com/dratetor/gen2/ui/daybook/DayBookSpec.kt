package com.dratetor.gen2.ui.daybook

/**
 * One day-book: its name, its tabs, the document that feeds it and the widest
 * date range it can be asked for.
 */
data class DayBookSpec(
    /** The slug used in the book's report URL. */
    val name: String,
    /** Shown in the list and as the screen title. */
    val label: String,
    /** The caption under the label in the list. */
    val opens: String,
    /** Page tabs. */
    val tabs: List<DayBookTab>,
    /** The document type whose changes feed this book. */
    val document: String,
    /** The people source for the `createdBy` filter, or null where there is none. */
    val people: String?,
    /** The field rows carry for the people filter, or null. */
    val peopleField: String?,
    val person: String,
    /** The most a range spans. */
    val maxRange: DayBookSpan = DayBookSpan(3, "month"),
)
