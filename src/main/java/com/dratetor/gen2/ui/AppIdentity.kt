/*
 * Compile-time constants identifying the app; the name image flag is off.
 */
package com.dratetor.gen2.ui

object AppIdentity {
    const val ID = "com.example.ticktalk"
    const val NAME = "TickTalk"
    const val VENDOR = "ExampleVendor"
    const val MACHINE_NAME = "ticktalk"

    const val HAS_NAME_IMAGE = false
}
