/*
 * Orders map entries by their nullable Int keys; compareValues puts null keys first.
 */
package com.dratetor.gen2.ui.dashboards.board

class GridEntryComparator : Comparator<Map.Entry<Int?, *>> {
    override fun compare(a: Map.Entry<Int?, *>, b: Map.Entry<Int?, *>): Int {
        return compareValues(a.key, b.key)
    }
}
