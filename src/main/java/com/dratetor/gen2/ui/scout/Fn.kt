/*
 * Five aggregate kinds, named after the usual SQL aggregate functions.
 */
package com.dratetor.gen2.ui.scout

enum class Fn { COUNT, SUM, AVG, MIN, MAX
}
