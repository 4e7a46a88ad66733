package com.dratetor.gen2.ui.lock

/**
 * A count with its noun: [one] for exactly one, [many] otherwise, so 1 gives "1 move" and 0 gives
 * "0 moves".
 */
internal fun plural(n: Int, one: String, many: String): String = "$n ${if (n == 1) one else many}"
