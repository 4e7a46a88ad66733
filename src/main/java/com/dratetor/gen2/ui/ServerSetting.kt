package com.dratetor.gen2.ui

/**
 * A platform's server-address setting.
 *
 * See [serverSetting].
 */
internal interface ServerSetting {
    /**
     * Whether a stored address is used and a settings screen is offered.
     */
    val offered: Boolean

    /**
     * The address built into the app, used when no other address is known.
     */
    val built: String

    /**
     * The address in use.
     */
    val address: String

    /**
     * Stores the address to use; `null` clears it.
     */
    fun set(address: String?)
}
