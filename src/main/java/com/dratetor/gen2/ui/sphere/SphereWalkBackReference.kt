/*
 * Wraps a controller as an Int-taking function that passes the index to walkBack.
 */
package com.dratetor.gen2.ui.sphere

private class SphereWalkBackReference(private val controller: SphereController) : (Int) -> Unit {
        override fun invoke(index: Int) {
            controller.walkBack(index)
        }
    }
