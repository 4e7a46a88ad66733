/*
 * A conversation is either opened or closed, with no other state.
 */
package com.dratetor.gen2.ui.messages

enum class ConversationStatus { OPENED, CLOSED }
