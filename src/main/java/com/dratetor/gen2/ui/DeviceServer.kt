package com.dratetor.gen2.ui

import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText

/**
 * The device's server address: the stored `botl.server` setting while [offered], otherwise the
 * address given at launch, otherwise the built-in address.
 */
internal object DeviceServer : ServerSetting {

    override var offered: Boolean = false

    /** An address given at launch, used when no setting is stored. */
    var launchOverride: String? = null

    override var built: String = BUILD_SERVER

    /**
     * A stored setting counts only while offered; launch and stored addresses are normalised,
     * built is returned as is.
     */
    override val address: String
        get() = (if (offered) storedText(KEY) else null)?.let { normalised(it) }
            ?: launchOverride?.let { normalised(it) }
            ?: built

    override fun set(address: String?) {
        // Blank input clears the setting rather than storing an empty address.
        storeText(KEY, address?.trim()?.takeIf { it.isNotEmpty() }?.let { normalised(it) })
    }

    /**
     * A server address with a scheme (`https://` when none is given) and one trailing slash.
     */
    fun normalised(address: String): String {
        val withScheme = address.trim().let { if (it.contains("://")) it else "https://$it" }
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }

    private const val KEY = "botl.server"
}
