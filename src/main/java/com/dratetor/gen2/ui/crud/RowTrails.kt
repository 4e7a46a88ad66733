package com.dratetor.gen2.ui.crud

/**
 * Позиции в маршрутах записей по сущностям; позиция выдаётся, только если
 * она относится к запрошенной записи.
 */
class RowTrails {
    private val byEntity = mutableMapOf<String, TrailPosition>()

    fun put(entity: String, position: TrailPosition) {
        byEntity[entity] = position
    }

    fun of(entity: String, pid: String?): TrailPosition? {
        val trail = byEntity[entity] ?: return null
        // A null pid never matches, so a record without a pid gets no position.
        return trail.takeIf { pid != null && it.pid == pid }
    }
}
