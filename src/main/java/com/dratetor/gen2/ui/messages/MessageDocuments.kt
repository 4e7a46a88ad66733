/*
 * Builds GraphQL operation text for messaging as plain strings, composed by string interpolation.
 * AUTHOR is embedded in SUMMARY, and SUMMARY is embedded in the inbox, thread, start,
 * platform-team and send operations, so editing either changes all of those results. Each `${'$'}`
 * yields a literal dollar sign for a GraphQL variable inside the raw strings.
 */
package com.dratetor.gen2.ui.messages

/**
 * GraphQL documents for the Messages inbox: the inbox and thread queries,
 * the contact directory, and the conversation mutations.
 */
object MessageDocuments {

    /**
     * Selects the same four field names that MessageAuthor declares.
     */
    private val AUTHOR = "pid name platformTeam me"

    /** Conversation summary selection set shared by the inbox, the thread
     *  query and the conversation mutations. */
    private val SUMMARY =
        """
        pid
        kind
        status
        subject
        tenant
        startedBy { $AUTHOR }
        members { $AUTHOR }
        startedAt
        lastMessageAt
        unread
        canReply
      """.trimIndent()

    /**
     * SUMMARY's own lines start at column zero, so trimIndent strips no indentation here; GraphQL
     * ignores the leftover whitespace.
     */
    val INBOX = """
    query Inbox(${'$'}status: ConversationStatus) {
      inbox(status: ${'$'}status) { $SUMMARY }
    }
  """.trimIndent()

    /**
     * Every message's sender reuses the AUTHOR selection, and its optional file carries its own
     * nested importedInto selection.
     */
    val THREAD = """
    query ConversationThread(${'$'}pid: ID!) {
      conversation(pid: ${'$'}pid) {
        $SUMMARY
        messages {
          pid
          from { $AUTHOR }
          body
          sentAt
          screen
          error
          file {
            pid
            name
            size
            expiresAt
            available
            importedInto { kind name label }
          }
        }
      }
    }
  """.trimIndent()

    /**
     * Selects the same four field names that MessageContact declares; search may be null.
     */
    val CONTACTS = """
    query MessageContacts(${'$'}search: String) {
      messageContacts(search: ${'$'}search) { pid name username tenants }
    }
  """.trimIndent()

    /**
     * The recipient list and each entry in it are required, and body is required, while subject
     * may be null.
     */
    val START_CONVERSATION = """
    mutation StartConversation(${'$'}to: [ID!]!, ${'$'}subject: String, ${'$'}body: String!) {
      startConversation(to: ${'$'}to, subject: ${'$'}subject, body: ${'$'}body) { $SUMMARY }
    }
  """.trimIndent()

    /** "Message the platform team": takes no `to:` recipient list;
     *  `screen`/`error` optionally attach context to the message. */
    val MESSAGE_PLATFORM_TEAM = """
    mutation MessagePlatformTeam(${'$'}subject: String, ${'$'}body: String!, ${'$'}screen: String, ${'$'}error: String) {
      messagePlatformTeam(subject: ${'$'}subject, body: ${'$'}body, screen: ${'$'}screen, error: ${'$'}error) { $SUMMARY }
    }
  """.trimIndent()

    /**
     * Returns the full conversation summary, the same shape as an inbox row.
     */
    val SEND_MESSAGE = """
    mutation SendMessage(${'$'}conversation: ID!, ${'$'}body: String!) {
      sendMessage(conversation: ${'$'}conversation, body: ${'$'}body) { $SUMMARY }
    }
  """.trimIndent()

    /**
     * Returns only pid and the new unread value, not the full summary.
     */
    val MARK_READ = """
    mutation MarkConversationRead(${'$'}conversation: ID!) {
      markConversationRead(conversation: ${'$'}conversation) { pid unread }
    }
  """.trimIndent()

    /**
     * Status is required here, unlike the optional status filter in INBOX.
     */
    val SET_STATUS = """
    mutation SetConversationStatus(${'$'}conversation: ID!, ${'$'}status: ConversationStatus!) {
      setConversationStatus(conversation: ${'$'}conversation, status: ${'$'}status) { pid status }
    }
  """.trimIndent()
}
