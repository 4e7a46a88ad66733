package com.dratetor.gen2.ui.auth

/** Opens a Legal page through the account navigator. */
internal class AcceptInviteLegalLink(private val navigator: AccountNavigator) : (String?) -> Unit {
    /**
     * Passes the page name unchanged to the account navigator.
     */
    override fun invoke(page: String?) {
        navigator.openLegal(page)
    }
}
