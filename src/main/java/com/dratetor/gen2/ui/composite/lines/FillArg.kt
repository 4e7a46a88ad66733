package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.crud.Control

/**
 * One decoded `fills` arg.
 */
data class FillArg(
    val arg: String,
    val header: Boolean,
    val path: String,
    val foreignKey: Boolean,
    /** The referenced handler's leaf type. */
    val control: Control,
    /** The referenced handler's requiredness. */
    val required: Boolean,
)
