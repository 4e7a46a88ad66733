package com.dratetor.gen2.ui.update

import com.dratetor.gen2.ui.serverUrl

/** Итог проверки обновления/минимальной версии для текущей сборки. */
data class UpdateState(
    val current: String? = null,
    val installer: String? = null,
    val available: String? = null,
    val required: Boolean = false,
    val minimum: String? = null,
) {
    /** Полный URL скачивания (по downloads/<installer>). */
    val download: String? get() = installer?.let { serverUrl("downloads/$it") }
}
