package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

/** One group's list screen, identified by the group name. */
@Serializable
data class GroupRoute(val group: String)
