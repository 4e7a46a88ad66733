package com.dratetor.gen2.ui.sphere

/** Domain level of a node; [scene] names the sphere scene (tenant/table/row). */
enum class NodeKind(val scene: String) {
    /**
     * Scene strings are separate values, so renaming a constant keeps them unchanged.
     */
    TENANT("tenant"),
    TABLE("table"),
    ROW("row"),
}
