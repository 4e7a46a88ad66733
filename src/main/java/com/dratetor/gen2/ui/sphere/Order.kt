/*
 * Sort choice kept per layer; LayerState's order defaults to LINKS.
 */
package com.dratetor.gen2.ui.sphere

enum class Order { LINKS, AZ, ZA }
