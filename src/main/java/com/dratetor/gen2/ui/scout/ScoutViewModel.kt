package com.dratetor.gen2.ui.scout

/** Rows fetched per page when exporting. */
private const val EXPORT_PAGE = 1000

/** The key under which a user's collapsed query panel is remembered, per definition. */
fun collapsedKey(viewer: String, pid: String): String =
    "rpm.scout.collapsed:" + viewer + ":" + pid

/** The most rows an export may take. */
const val SCOUT_EXPORT_ROW_CAP = 10_000
