package com.dratetor.gen2.ui.components

/** The kind of thing a grantable screen is. */
enum class GrantKind { COMPOSITE, DASHBOARD, TABLE, LINK, CHECKPOINT }
