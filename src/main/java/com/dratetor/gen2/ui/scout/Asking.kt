package com.dratetor.gen2.ui.scout

/** A pending question to the user: clearing, deleting, or the table [Table.entity]. */
internal sealed interface Asking {
    data class Table(val entity: String) : Asking
    /**
     * Clear and Delete carry no data, so each is one shared object.
     */
    data object Clear : Asking
    data object Delete : Asking
}
