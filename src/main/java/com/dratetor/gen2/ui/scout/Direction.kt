/*
 * Two sort directions, ascending and descending; nothing else is allowed.
 */
package com.dratetor.gen2.ui.scout

enum class Direction { ASC, DESC
}
