package com.dratetor.gen2.ui.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.menu.MenuSpec
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.messages.ConversationStatus
import com.dratetor.gen2.ui.messages.MessagesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The signed-in shell's state: the session, the menu it offers, the unread message count and a
 * live stock take; and the account actions the app bar and dialogs run.
 */
class ShellViewModel(
    private val sessions: SessionStore,
    private val menu: MenuSpec,
    private val registry: EntityRegistry,
    private val messages: MessagesRepository,
) : ViewModel() {

    /** The current session, as the session store holds it. */
    val session: StateFlow<Session?> = sessions.session

    /** What the menu offers the current session; rebuilt whenever the session changes. */
    val offered: StateFlow<OfferedMenu> = sessions.session
        .map { OfferedMenu(menu, registry.specs, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, OfferedMenu(menu, registry.specs, sessions.session.value))

    private val unreadCount = MutableStateFlow(0)

    /** Unread messages across the open conversations. */
    val unread: StateFlow<Int> = unreadCount.asStateFlow()

    private val stockTakeProgress = MutableStateFlow<StockTakeProgress?>(null)

    /** The stock take being counted, or null while none is. */
    val stockTake: StateFlow<StockTakeProgress?> = stockTakeProgress.asStateFlow()

    init {
        // Counted again for each account and tenant, so a new sign-in never shows the last one's.
        viewModelScope.launch {
            sessions.session.distinctUntilChangedBy { it?.pid to it?.tenantCode }.collect { refreshUnread() }
        }
    }

    /** Re-counts the unread messages; a failed read leaves the last count. */
    fun refreshUnread() {
        if (sessions.session.value?.authenticated != true) {
            unreadCount.value = 0
            return
        }
        viewModelScope.launch {
            try {
                unreadCount.value = messages.inbox(ConversationStatus.OPENED).sumOf { it.unread }
            } catch (e: Exception) {
                // The badge keeps its last count; the inbox itself reports the failure when opened.
            }
        }
    }

    /** Signs out; the session store drops the local session even when the server fails. */
    fun signOut() {
        viewModelScope.launch { sessions.signOut() }
    }

    /** Locks the screen at once. */
    fun lock() = sessions.lock()

    /**
     * After the sign-in email changed, the session is read again so the shell shows the new one.
     * The read runs in this view model's scope: closing the dialog that waits for it must not cancel
     * it, since the store takes a cancelled read as signed out.
     */
    suspend fun confirmSecurity() = viewModelScope.launch { sessions.refresh() }.join()

    /** A singular form (the user's own record) was saved: its names may show in the shell. */
    suspend fun saveFormRecord() = sessions.refresh()

    /** Sends feedback to the platform team; answers the new conversation's pid. */
    suspend fun reportFeedback(subject: String?, body: String, screen: String?, error: String?): String =
        messages.messagePlatformTeam(subject, body, screen, error)
}
