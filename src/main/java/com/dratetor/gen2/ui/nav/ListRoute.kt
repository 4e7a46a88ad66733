package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

/** One entity's record list, identified by the entity name. */
@Serializable
data class ListRoute(val entity: String)
