/*
 * Passes the optional page, possibly null, straight to the navigator's openLegal.
 */
package com.dratetor.gen2.ui.auth

internal class SignUpLegalLink(private val navigator: AccountNavigator) : (String?) -> Unit {
    override fun invoke(page: String?) {
        navigator.openLegal(page)
    }
}
