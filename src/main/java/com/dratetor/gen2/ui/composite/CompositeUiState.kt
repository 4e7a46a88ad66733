/*
 * Holds the composite form's screen state as one immutable value: the form tree, JSON rows by key,
 * loading and confirmation flags, and several string-keyed problem maps.
 */
package com.dratetor.gen2.ui.composite

import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a bare constructor call gives an empty state with all flags
 * false and a reload token of zero.
 */
data class CompositeUiState(
    val tree: FormTree = FormTree(),
    val rows: Map<String, JsonObject> = emptyMap(),
    val loaded: JsonObject? = null,
    val rootId: String = "",
    val rootPopulated: String = "",
    val populated: Map<String, String> = emptyMap(),
    val reading: Set<String> = emptySet(),
    val setProblems: Map<String, String> = emptyMap(),
    val linesProblems: Map<String, String> = emptyMap(),
    val fillProblems: Map<String, String> = emptyMap(),
    val problems: Map<String, String> = emptyMap(),
    val opening: Boolean = false,
    val seeding: Boolean = false,
    val openProblem: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val justSaved: Boolean = false,
    val reloadToken: Int = 0,
    val confirmingDiscard: Boolean = false,
    val confirmingSave: Boolean = false,
    val confirmingFill: HeaderFillQuestion? = null,
)
