/*
 * Three tones an alert can take: error, info or success.
 */
package com.dratetor.gen2.ui.auth

enum class AlertTone { ERROR, INFO, SUCCESS }
