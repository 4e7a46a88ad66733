/*
 * Names three modes that match Within's last, next and period fields.
 */
package com.dratetor.gen2.ui.scout

enum class WithinChoice { LAST, NEXT, PERIOD }
