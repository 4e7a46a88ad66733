/*
 * Wraps ListController.onTerm as a plain (String) -> Unit function value.
 */
package com.dratetor.gen2.ui.crud

internal class CrudListOnTerm(private val receiver: ListController) : (String) -> Unit {
    override fun invoke(term: String) = receiver.onTerm(term)
}
