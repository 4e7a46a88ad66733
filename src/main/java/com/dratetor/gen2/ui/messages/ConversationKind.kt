/*
 * Defines the four fixed kinds a conversation can have.
 */
package com.dratetor.gen2.ui.messages

enum class ConversationKind { USERS, PLATFORM_TEAM, ANNOUNCEMENT, NOTICE }
