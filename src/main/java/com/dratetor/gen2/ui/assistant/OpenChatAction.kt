/*
 * When invoked, asks the view model to open the chat by its pid, then runs the onChosen callback,
 * in that order.
 */
package com.dratetor.gen2.ui.assistant

internal class OpenChatAction(private val vm: AssistantViewModel, private val chat: ChatSummary, private val onChosen: () -> Unit) : () -> Unit {
    override fun invoke() { vm.open(chat.pid); onChosen() }
}
