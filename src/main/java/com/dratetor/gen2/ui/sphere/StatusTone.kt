/*
 * Lists the five tone values a status can take, NEUTRAL among them.
 */
package com.dratetor.gen2.ui.sphere

enum class StatusTone { GOOD, WAITING, STOPPED, AWAY, NEUTRAL }
