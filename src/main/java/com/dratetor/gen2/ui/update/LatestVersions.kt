package com.dratetor.gen2.ui.update

/** Разобранный ответ о версиях: минимальная версия и последняя версия для каждого установщика. */
data class LatestVersions(
    val minimum: String?,
    val installers: Map<String, String>,
)
