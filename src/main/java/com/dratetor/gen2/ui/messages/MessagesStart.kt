/*
 * Lists the two places messages can open on: inbox or feedback.
 */
package com.dratetor.gen2.ui.messages

enum class MessagesStart { INBOX, FEEDBACK }
