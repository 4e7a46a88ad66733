package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

/** Route to the home screen. */
@Serializable
data object HomeRoute
