package com.dratetor.gen2.ui.composite

/** The per-child presentation. */
enum class Presentation {
    /** An embedded editor mounted in the parent's own field area. */
    INLINE,

    /** A separate dialog launched from the parent. */
    DIALOG,

    /**
     * A child shown expanded by default rather than collapsed.
     */
    EXPANDED,

    /**
     * A grid over a composite node whose children are line composites.
     * Carries [NodeSpec.lines].
     */
    LINES,

    /**
     * A grid over the child's entity set.
     */
    TABLE,

    /**
     * A grid over a composite node whose content is relationship targets.
     * Carries [NodeSpec.links].
     */
    LINKS,
}
