package com.dratetor.gen2.ui.composite

/** Presentation severity for an alert so it can color itself. */
enum class AlertKind { INFO, WARNING, ERROR, SUCCESS }
