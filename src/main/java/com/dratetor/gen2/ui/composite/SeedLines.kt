/*
 * Describes how seededTree copies source lines onto a document's line node, dropping rows whose
 * skipWhenZero value is not positive.
 */
package com.dratetor.gen2.ui.composite

data class SeedLines(
    val target: String,
    val from: String,
    val fields: List<SeedCopy>,
    val skipWhenZero: String? = null,
    val document: String,
    val field: String,
)
