package com.dratetor.gen2.ui.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Разбирает ответ о последних версиях. Пустой/отсутствующий minimum трактуем как «нет
 * ограничения».
 */
fun parseLatestVersions(json: String): LatestVersions {
    val obj = Json.parseToJsonElement(json).jsonObject
    val latest = obj["latest"] as? JsonObject
    // Entries whose value is not a primitive or is JSON null are dropped; a missing "latest" gives
    // an empty map.
    val installers = latest?.mapNotNull { (name, value) ->
        (value as? JsonPrimitive)?.contentOrNull?.let { name to it }
    }?.toMap().orEmpty()
    val minimum = (obj["minimum"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    return LatestVersions(minimum = minimum, installers = installers)
}

/** Числовое сравнение «1.2.10» > «1.2.9»: сравниваем числовые компоненты по порядку
 *  (нечисловые считаем нулём), дополняя короткую версию нулями. */
fun compareVersions(a: String, b: String): Int {
    // Non-numeric parts count as zero, so "1.2" equals "1.2.0" and "1.2.10" beats "1.2.9" (10 >
    // 9).
    val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val diff = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}

/** Сравнивает установленную версию с данными сервера и собирает итоговое состояние. */
fun judgeUpdate(current: String, installer: String?, latest: LatestVersions): UpdateState {
    // Offered only for a known installer whose version is strictly newer; an equal version gives
    // null.
    val available = installer?.let { latest.installers[it] }?.takeIf { compareVersions(it, current) > 0 }
    val required = latest.minimum?.let { compareVersions(current, it) < 0 } == true
    return UpdateState(
        current = current,
        installer = installer,
        available = available,
        required = required,
        minimum = latest.minimum,
    )
}
