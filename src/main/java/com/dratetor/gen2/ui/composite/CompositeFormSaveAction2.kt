/*
 * A file-private callable that hands each invocation to the controller's save.
 */
package com.dratetor.gen2.ui.composite

private class CompositeFormSaveAction2(private val controller: CompositeFormController) : () -> Unit {
    override fun invoke() {
        controller.save()
    }
}
