/*
 * Wraps a camera as a no-argument function whose call runs camera.resetView().
 */
package com.dratetor.gen2.ui.sphere

private class SphereResetViewReference(private val camera: SphereCamera) : () -> Unit {
        override fun invoke() {
            camera.resetView()
        }
    }
