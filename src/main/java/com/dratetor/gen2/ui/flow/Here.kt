/*
 * Declares the two-value enum Here, with constants ROW and NEW.
 */
package com.dratetor.gen2.ui.flow

enum class Here { ROW, NEW }
