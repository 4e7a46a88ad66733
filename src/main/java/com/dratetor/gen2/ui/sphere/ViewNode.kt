package com.dratetor.gen2.ui.sphere

/** Одна нода на сфере. */
data class ViewNode(
    val key: String,
    val kind: NodeKind,
    val entity: String,
    val text: String,      // основной текст
    val caption: String,   // мелкий подзаголовок
    val color: String,     // цвет (web color)
    val size: Double,
    val expandable: Boolean,
    val status: String? = null,
    val badge: String? = null,
    val group: String? = null,
    val pid: String? = null,
    val link: String? = null,
    val linkLabel: String? = null,
    val count: Int? = null,
    val linked: LinkedRows? = null,
)
