package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Holds the assistant conversation, the list of chats and the provider setup
 * for the assistant screen.
 *
 * One chat is in progress at a time: [items] is whichever conversation is
 * open, [chatPid] names it once the first turn has been kept.
 */
class AssistantViewModel(
    private val api: AssistantApi,
) : ViewModel() {
    var settings by mutableStateOf<AssistantSettings?>(null)
        private set

    var chats by mutableStateOf<List<ChatSummary>>(emptyList())
        private set

    /** Pid of the chat on screen, null for one not yet kept. */
    var chatPid by mutableStateOf<String?>(null)
        private set

    var title by mutableStateOf("")
        private set

    var items by mutableStateOf<List<ChatItem>>(emptyList())
        private set

    /** Confirmations answered so far, preview id to what became of it. */
    var outcomes by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Previews whose answer is on its way, so it can be neither repeated nor vanish. */
    var answering by mutableStateOf<Set<String>>(emptySet())
        private set

    var streaming by mutableStateOf(false)
        private set

    /** What the assistant is doing between tokens, shown as it runs. */
    var status by mutableStateOf<String?>(null)
        private set

    var error by mutableStateOf<String?>(null)

    var setupNeeded by mutableStateOf<String?>(null)
        private set

    var loading by mutableStateOf(true)
        private set

    /** What the next turn will ask, kept across chats once chosen. */
    var provider by mutableStateOf<String?>(null)
    var model by mutableStateOf<String?>(null)
    var draft by mutableStateOf("")

    private val transcript = ChatTranscript()
    private var turn: Job? = null
    private var turns = 0
    private var started = false

    /**
     * Setups worth offering: those whose provider is offered and that either
     * have a key or belong to a provider needing none, default setups first.
     */
    val ready: List<AiSetup>
        get() {
            val providers = settings?.providers
            // No settings yet means nothing can be offered.
            return (settings?.setups ?: return emptyList())
                .filter { setup ->
                    val offered = providers?.firstOrNull { it.id == setup.provider }
                    offered != null && (setup.hasKey || !offered.keyRequired)
                }
                .sortedByDescending { it.isDefault }
        }

    /** Safe to call on every visit; the work happens once. */
    fun start() {
        // This is set before launching, so a second call while loading does nothing. A failed load
        // is not run again by calling start.
        if (started) return
        started = true
        viewModelScope.launch {
            try {
                settings(api.settings())
                chats = api.chats()
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The assistant could not be opened."
            } finally {
                loading = false
            }
        }
    }

    private fun settings(read: AssistantSettings) {
        settings = read
        val usable = ready
        // A provider that is still usable is kept. Otherwise the first ready setup is chosen,
        // which is a default one whenever a default exists.
        if (provider == null || usable.none { it.provider == provider }) {
            val chosen = usable.firstOrNull()
            provider = chosen?.provider
            model = chosen?.model
        }
        setupNeeded = when {
            // Neither a user key can be kept nor any setup exists.
            !read.keysKept && read.setups.isEmpty() ->
                "TickTalk cannot keep API keys yet. Ask whoever runs it to set the assistant's key."
            usable.isEmpty() -> "Choose your AI provider and add your API key to start."
            else -> null
        }
    }

    fun newChat() {
        stop()
        chatPid = null
        title = ""
        transcript.clear()
        publish()
        error = null
    }

    fun open(pid: String) {
        // Reopening the chat on screen does nothing, unless a turn is running. In that case the
        // turn is stopped and the chat is read again.
        if (pid == chatPid && !streaming) return
        // Cancel the running turn first, so its late events cannot land in the transcript being
        // loaded.
        stop()
        viewModelScope.launch {
            try {
                val chat = api.chat(pid)
                chatPid = chat.pid
                title = chat.title
                transcript.load(chat.messages)
                publish()
                // Continue in the chat's own provider and model, falling back to
                // the provider's saved model when the chat recorded none.
                chat.provider?.takeIf { saved -> ready.any { it.provider == saved } }?.let { saved ->
                    provider = saved
                    model = chat.model
                        ?: ready.firstOrNull { it.provider == saved }?.model
                }
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The chat could not be opened."
            }
        }
    }

    fun send() {
        val text = draft.trim()
        // Only one turn runs at a time. A blank draft sends nothing.
        if (text.isEmpty() || streaming) return
        draft = ""
        error = null
        // The question shows at once, before any reply arrives.
        transcript.asked(text)
        publish()
        streaming = true
        status = "Thinking"
        val mine = ++turns
        turn = viewModelScope.launch {
            try {
                api.turn(
                    chat = chatPid,
                    provider = provider,
                    model = model,
                    message = text,
                    onEvent = ::onEvent,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The assistant could not answer."
            } finally {
                // This also runs when stop cancels the turn. Only the latest turn clears the
                // running state. Refreshing the list lets a chat kept during this turn appear there.
                if (mine == turns) {
                    streaming = false
                    status = null
                }
                refreshChats()
            }
        }
    }

    private fun onEvent(event: TurnEvent) {
        val data = event.data
        when (event.name) {
            "chat" -> {
                // The server names a new chat here. Later turns send this pid back and continue
                // the same chat.
                chatPid = data.string("pid")
                // A title already set, by opening or renaming, is not overwritten.
                if (title.isEmpty()) title = data.string("title").orEmpty()
            }
            "text" -> {
                transcript.text(data.string("text").orEmpty())
                // A token arriving is the assistant speaking, not working.
                status = null
            }
            "tool" -> {
                // A call without an input object is recorded with an empty one.
                val input = data["input"] as? JsonObject ?: JsonObject(emptyMap())
                val action = data.string("name").orEmpty()
                transcript.call(data.string("id").orEmpty(), action, input)
                status = describeCall(action, input)
            }
            "tool_result" -> {
                transcript.result(
                    id = data.string("id").orEmpty(),
                    text = data.string("text").orEmpty(),
                    isError = data.bool("isError"),
                    view = data["view"] as? JsonObject,
                )
                // The model reads the result and works on.
                status = "Thinking"
            }
            "step" -> status = "Thinking"
            "done" -> {
                status = null
                data.string("stop")?.let { reason ->
                    when (reason) {
                        "refusal" -> error = "The provider declined to answer this."
                        "max_steps" ->
                            error = "The assistant stopped after many steps. Ask it to go on if there is more to do."
                        "max_tokens" ->
                            error = "The reply reached the provider's length limit. Ask it to go on."
                    }
                }
            }
            "error" -> error = data.string("message") ?: "The assistant could not answer."
        }
        // Every event, even an unknown name, republishes the transcript.
        publish()
    }

    fun stop() {
        turn?.cancel()
        turn = null
        streaming = false
        status = null
    }

    /** @param confirm true to carry the proposal out, false to refuse it. */
    fun answerPreview(previewId: String, confirm: Boolean) {
        // Answers need a kept chat. Before the first turn is kept, nothing happens.
        val pid = chatPid ?: return
        // A preview is answered at most once, whether its answer is in flight or done.
        if (previewId in answering || previewId in outcomes) return

        answering = answering + previewId
        viewModelScope.launch {
            try {
                val note = api.answerPreview(pid, previewId, confirm)
                // Put the returned note in the transcript rather than wait for
                // the chat to load again.
                transcript.note(note.jsonObject)
                // The outcome is published before the preview leaves answering below. That way it
                // is never shown as neither pending nor answered.
                publish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "TickTalk could not answer the preview."
            } finally {
                answering = answering - previewId
            }
        }
    }

    /** Names a chat, then refreshes the list of chats. */
    fun rename(pid: String, newTitle: String) {
        viewModelScope.launch {
            try {
                api.rename(pid, newTitle)
                // Only the title of the open chat is updated here. Other chats change through the
                // refreshed list.
                if (pid == chatPid) title = newTitle.trim()
                refreshChats()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The chat could not be renamed."
            }
        }
    }

    fun delete(pid: String) {
        viewModelScope.launch {
            try {
                api.delete(pid)
                // Deleting the open chat leaves an empty new chat on screen.
                if (pid == chatPid) newChat()
                refreshChats()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The chat could not be deleted."
            }
        }
    }

    /** Saves one provider's setup and makes the returned settings current. */
    suspend fun saveSetup(
        provider: String?,
        model: String?,
        baseUrl: String?,
        protocol: String?,
        key: String?,
        clearKey: Boolean,
        isDefault: Boolean,
    ) {
        val result = api.saveSetup(provider, model, baseUrl, protocol, key, clearKey, isDefault)
        settings(result)
        // Saving under the provider being viewed should show what was saved,
        // not what came before.
        if (this.provider == provider || this.provider == null) {
            this.provider = provider
            // When no model is given, the model of that provider's ready setup is used. If it has
            // none, the model becomes null.
            this.model = model ?: ready.firstOrNull { it.provider == provider }?.model
        }
    }

    suspend fun deleteSetup(provider: String?) {
        settings(api.deleteSetup(provider))
    }

    suspend fun models(provider: String?): List<String> = api.models(provider)

    /** Sets whether the assistant may make changes, then records the access now in force. */
    suspend fun setChanges(allowed: Boolean) {
        api.setAccess(if (allowed) "WRITE" else "READ")
        // Access is read back rather than assumed from the request. If settings are not loaded
        // yet, they stay null.
        settings = settings?.copy(access = api.getAccess())
    }

    private fun refreshChats() {
        viewModelScope.launch {
            try {
                chats = api.chats()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The list is extra; a failure here should not surface over a
                // conversation that worked.
            }
        }
    }

    private fun publish() {
        // Screen state follows the transcript only through this call, so each change to the
        // transcript must be followed by publish.
        items = transcript.items
        outcomes = transcript.outcomes
    }

    override fun onCleared() {
        turn?.cancel()
    }
}
