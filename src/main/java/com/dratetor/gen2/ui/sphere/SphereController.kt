package com.dratetor.gen2.ui.sphere

/** Counter behind generated layer ids. */
private var counter = 0

/**
 * Increments before formatting, so the first id is "layer-1", then "layer-2".
 */
private fun layerId(): String { counter += 1; return "layer-$counter" }

/** Last remembered layer stack, keyed by a value. */
private var remembered: Pair<String?, List<LayerState>?>? = null
