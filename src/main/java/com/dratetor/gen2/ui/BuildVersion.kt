/*
 * Declares the build version as a compile-time string constant, usable in annotations and other
 * constant expressions.
 */
package com.dratetor.gen2.ui

const val BUILD_VERSION = "0.1.0"
