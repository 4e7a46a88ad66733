/*
 * A callable that runs the controller's save, validation and confirmation included.
 */
package com.dratetor.gen2.ui.composite

internal class CompositeFormSaveAction1(private val controller: CompositeFormController) : () -> Unit {
    override fun invoke() {
        controller.save()
    }
}
