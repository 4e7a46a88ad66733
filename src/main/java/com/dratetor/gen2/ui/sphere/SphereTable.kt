/*
 * Ties an entity name to a list of screen names.
 */
package com.dratetor.gen2.ui.sphere

data class SphereTable(val entity: String, val screens: List<String>)
