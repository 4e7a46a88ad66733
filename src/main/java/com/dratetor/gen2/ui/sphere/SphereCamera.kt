package com.dratetor.gen2.ui.sphere

class SphereCamera {
    /**
     * While send is null, reveal, resetView and zoom do nothing, and their calls are dropped, not
     * queued.
     */
    internal var send: ((String, String) -> Unit)? = null

    /** Asks the scene to reveal a node. */
    fun reveal(ref: NodeRef) {
        send?.invoke("reveal", ref.json().toString())
    }

    /** Asks the scene to reset its view. */
    fun resetView() {
        send?.invoke("reset", "")
    }

    /** Asks the scene to zoom by `factor`. */
    fun zoom(factor: Double) {
        send?.invoke("zoom", factor.toString())
    }
}
