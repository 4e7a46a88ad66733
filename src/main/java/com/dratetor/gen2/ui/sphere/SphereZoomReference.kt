/*
 * Wraps a camera as a Double-taking function that forwards the factor to zoom.
 */
package com.dratetor.gen2.ui.sphere

private class SphereZoomReference(private val camera: SphereCamera) : (Double) -> Unit {
        override fun invoke(factor: Double) {
            camera.zoom(factor)
        }
    }
