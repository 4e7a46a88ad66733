package com.dratetor.gen2.ui.composite

/**
 * A node's view mode: [PICK] is the resting membership face, [EDIT] the
 * working set, [CREATE] a row that is gone and only its chip brings back.
 */
enum class NodeMode { PICK, EDIT, CREATE }
