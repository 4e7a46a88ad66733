package com.dratetor.gen2.ui.messages

/**
 * The pane shown in the messages dialog.
 *
 * [Thread.sent] tells a sent conversation from an inbox one.
 */
sealed interface Pane {
    data object Inbox : Pane

    /**
     * sent defaults to false, so Thread(pid) means an inbox thread.
     */
    data class Thread(val pid: String, val sent: Boolean = false) : Pane

    data object Colleagues : Pane

    /**
     * Messaging the platform team. [subject] pre-fills the compose; empty is
     * the ordinary entry.
     */
    data class Team(val subject: String = "") : Pane
}
