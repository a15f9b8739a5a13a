/*
 * Runs a chat screen against an on-device model. Preferences stream into local state, and an
 * engine is built on an IO scope each time engineKey changes. A conversation is created from the
 * engine and the sampling settings, and it is created again whenever any of them changes. Sending
 * appends a user message and an empty reply placeholder; ChatReplyGenerator then fills the
 * placeholder by index, while isGenerating blocks further sends and conversation switches.
 * Conversations live in a snapshot map keyed by start time and are written to chat_history.json on
 * switch, on delete and when the screen leaves.
 */
package com.selsavex.app.ui.screen

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.ai.edge.litertlm.Conversation
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.engine.LlmEngine
import com.selsavex.app.model.ModelRepository
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.selsavex.app.ui.screen.ComposableSingletonsChatTestScreenKt as Labels

/** Loads the selected model and chats with it, with attachments, a system prompt and a saved history. */
@Composable
fun ChatTestScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPreferences(context) }
    val repo = remember { ModelRepository(context) }
    // The history file sits in the app's private files directory; it is read once at start and
    // rewritten on switch, on delete and on disposal.
    val historyFile = remember { File(context.filesDir, "chat_history.json") }

    val selectedModel = remember { mutableStateOf("") }
    // engineKey drives the engine effect below. The load button raises it to load again, and
    // unloading sets it to -1. It is also handed to the max-tokens and selected-model collectors.
    val engineKey = remember { mutableIntStateOf(0) }
    val backend = remember { mutableStateOf("CPU") }
    // maxTokens starts at 0, but the stored value is read before any collector starts or any model
    // loads.
    val maxTokens = remember { mutableIntStateOf(0) }
    val temperature = remember { mutableFloatStateOf(0.7f) }
    val topK = remember { mutableIntStateOf(40) }
    val topP = remember { mutableFloatStateOf(0.95f) }
    val systemPrompt = remember { mutableStateOf("") }
    val promptDraft = remember { mutableStateOf("") }
    val engine = remember { mutableStateOf<LlmEngine?>(null) }
    val initError = remember { mutableStateOf<String?>(null) }
    val isInitializing = remember { mutableStateOf(false) }
    val conversation = remember { mutableStateOf<Conversation?>(null) }
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val messagesRef = remember { Ref.ObjectRef<List<ChatMessage>>().apply { element = messages } }
    val history = remember { mutableStateMapOf<Long, ConversationRecord>() }
    // The current conversation's id is its start time in ms, kept as text. saveCurrentConversation
    // parses it back with toLong, and a new id creates a new conversation.
    val conversationId = remember { mutableStateOf(System.currentTimeMillis().toString()) }
    // This counter is reset to zero on every conversation switch.
    val cumulativeContextTokens = remember { mutableLongStateOf(0L) }
    val isGenerating = remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<Uri?>(null) }
    var audio by remember { mutableStateOf<Uri?>(null) }
    var showPromptDialog by remember { mutableStateOf(false) }
    var showUnload by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // A cancelled pick returns null and keeps the earlier attachment.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) image = it }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) audio = it }

    // Runs once for the screen. The history and the first max-tokens and backend values are read
    // before the collectors start.
    LaunchedEffect(Unit) {
        history.putAll(loadHistory(historyFile))
        maxTokens.intValue = prefs.maxTokens.first()
        backend.value = prefs.backend.first()
        // Each preference is collected in its own child coroutine, so all of them stay live
        // together. The selected-model collection below runs in this effect's own coroutine after
        // the others have started.
        launch { prefs.backend.collect(BackendCollector(backend)) }
        launch { prefs.maxTokens.collect(MaxTokensCollector(maxTokens, engineKey)) }
        launch { collectTemperature(prefs, temperature) }
        launch { collectTopK(prefs, topK) }
        launch { collectTopP(prefs, topP) }
        launch { prefs.systemPrompt.collect(PromptSyncCollector(systemPrompt, promptDraft)) }
        prefs.selectedModel.collect(SelectedModelCollector(selectedModel, engineKey))
    }
    // A negative key means unloaded; the model loads again when the key changes.
    DisposableEffect(engineKey.intValue) {
        // Nothing is loaded without a chosen model either. The effect must still return a
        // disposable, so it returns a no-op one.
        if (engineKey.intValue < 0 || selectedModel.value.isEmpty()) return@DisposableEffect NoOpDisposable()
        // isInitializing shows the loading status and hides the load button until initializeEngine
        // clears it.
        isInitializing.value = true
        initError.value = null
        // A fresh IO scope is made for each key value and is handed to EngineCloseDisposable
        // together with the engine state.
        val initScope = CoroutineScope(Dispatchers.IO)
        // The path is resolved here, from the model that is selected at the moment the key
        // changed.
        val modelPath = repo.getModelFile(selectedModel.value).absolutePath
        initScope.launch {
            // The results come back through the engine, initError and isInitializing states, which
            // initializeEngine sets from this IO coroutine.
            initializeEngine(prefs, modelPath, context.cacheDir.absolutePath, backend, engine, initError, isInitializing)
        }
        EngineCloseDisposable(initScope, engine)
    }
    // Each listed key rebuilds the conversation: a new engine, a prompt or sampling change, or a
    // new conversation id. Compose disposes the old one through ConversationDisposer before it
    // creates the next.
    DisposableEffect(engine.value, systemPrompt.value, temperature.floatValue, topK.intValue, topP.floatValue, conversationId.value) {
        val llm = engine.value
        // While no engine is loaded the conversation is null, and a null conversation disables
        // sending.
        conversation.value = llm?.createConversation(systemPrompt.value, temperature.floatValue, topK.intValue, topP.floatValue)
        conversation.value?.let { ConversationDisposer(it) } ?: NoOpDisposable()
    }
    // Effects are disposed in reverse order, so the file is written after ChatHistoryDisposer has saved the conversation.
    DisposableEffect(Unit) { onDispose { saveHistory(historyFile, history.toMap()) } }
    // The disposer receives the message holder and the prompt and id as state objects rather than
    // their current values.
    DisposableEffect(Unit) { ChatHistoryDisposer(messagesRef, history, systemPrompt, conversationId) }

    // The file is written on the composition scope, and HistorySaver is given the live snapshot
    // map.
    val persistHistory = { scope.launch { HistorySaver(historyFile, history).save() } }
    // A switch is ignored while a reply is generating, because the generator holds indices into
    // messages and clearing the list would invalidate them.
    val switchConversation: (ConversationRecord?) -> Unit = { record ->
        if (!isGenerating.value) {
            /**
             * The current chat is saved under its old id before the list is cleared; an empty chat
             * is dropped.
             */
            saveCurrentConversation(messages, systemPrompt.value, history, conversationId.value)
            persistHistory()
            messages.clear()
            cumulativeContextTokens.longValue = 0
            /**
             * A null record starts a new conversation whose id is the current time. Otherwise the
             * stored id is reused, so the next save replaces that same record.
             */
            conversationId.value = (record?.id ?: System.currentTimeMillis()).toString()
            record?.let {
                messages.addAll(it.messages)
                // Restoring the record's prompt also rebuilds the conversation, but the prompt is
                // not written to preferences.
                systemPrompt.value = it.systemPrompt
            }
            showHistory = false
        }
    }
    val send = send@{
        val llm = engine.value
        val conv = conversation.value
        // Nothing is sent during generation, without an engine or a conversation, or when there is
        // neither text nor an attachment.
        if (isGenerating.value || llm == null || conv == null || (input.isBlank() && image == null && audio == null)) return@send
        val text = input
        // Attachments appear in the user's bubble only as emoji markers; the generator receives
        // the URIs themselves.
        val attached = listOfNotNull(image?.let { "🖼️" }, audio?.let { "🎵" })
        // Blank text is dropped before joining. For example, blank text with an image gives only
        // the image marker, while "hi" with an image and audio gives "hi" and both markers,
        // separated by spaces.
        messages += ChatMessage((listOf(text).filter { it.isNotBlank() } + attached).joinToString(" "), isUser = true)
        // The placeholder is empty, so it shows as an ellipsis until the generator fills it.
        messages += ChatMessage("", isUser = false)
        // The indices are taken right after the two appends. For example, with 4 earlier messages
        // the reply is at index 5 and the user message at index 4.
        val generator = ChatReplyGenerator(
            scope, llm, conv, context, messages, messages.size - 1, messages.size - 2, text, image, audio,
            maxTokens.intValue, cumulativeContextTokens, isGenerating,
        )
        // The inputs are cleared only after the generator has captured the text, the image and the
        // audio.
        input = ""
        image = null
        audio = null
        // The flag is set before the launch, so a second tap is rejected by the guard above.
        isGenerating.value = true
        scope.launch { generator.generate() }
    }

    if (showHistory) {
        // Records are sorted newest first, because ids are start times. The search matches any
        // message's content, ignoring case, and a blank query keeps every record.
        val records = history.values.sortedByDescending { it.id }.filter { record ->
            query.isBlank() || record.messages.any { it.content.contains(query, ignoreCase = true) }
        }
        // A delete removes the record from the map and then rewrites the whole file.
        val itemContent = HistoryItemContent(records, { switchConversation(it) }, { history.remove(it.id); persistHistory() })
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            TextButton(onClick = { showHistory = false }, content = Labels.backButtonText)
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth(),
                placeholder = Labels.searchPlaceholder,
                leadingIcon = Labels.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = Labels.clearSearchIcon) }
                },
                singleLine = true,
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(records.size) { itemContent(this, it) }
            }
        }
        // The chat UI leaves composition while the history is shown. The state remembered above
        // this point survives; state remembered below it does not.
        return
    }

    val listState = rememberLazyListState()
    // The list scrolls only when the message count changes. Streaming text into the placeholder
    // keeps the count the same, so it does not scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    isInitializing.value -> "⏳ 正在加载 ${selectedModel.value}…"
                    engine.value != null -> "✅ ${selectedModel.value}"
                    else -> "⚪ ${selectedModel.value} 未加载"
                },
                Modifier.weight(1f)
            )
            if (engine.value != null) {
                IconButton(onClick = { showUnload = true }, content = Labels.unloadIcon)
            } else if (!isInitializing.value) {
                // The key always changes, so the engine effect runs again. For example, -1 becomes
                // 1 and 3 becomes 4.
                TextButton(onClick = { engineKey.intValue = maxOf(engineKey.intValue, 0) + 1 }) { Text("加载模型") }
            }
            IconButton(onClick = { switchConversation(null) }, content = Labels.newConversationIcon)
            IconButton(onClick = { showHistory = true }, content = Labels.historyIcon)
        }
        initError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "系统提示词: ${systemPrompt.value.ifBlank { "（无）" }}", Modifier.weight(1f),
                maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall
            )
            IconButton(
                onClick = { promptDraft.value = systemPrompt.value; showPromptDialog = true },
                content = Labels.editPromptIcon
            )
        }
        val itemContent = ItemContent(messages)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(
                messages.size,
                ItemKeyLookup({ System.identityHashCode(it) }, messages),
                ItemContentTypeLookup(ItemNoContentType, messages)
            ) { itemContent(this, it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (image != null) InputChip(false, { image = null }, { Text("图片") }, trailingIcon = Labels.removeImageIcon)
            if (audio != null) InputChip(false, { audio = null }, { Text("音频") }, trailingIcon = Labels.removeAudioIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { imagePicker.launch("image/*") }, content = Labels.pickImageIcon)
            IconButton(onClick = { audioPicker.launch("audio/*") }, content = Labels.pickAudioIcon)
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = Labels.inputPlaceholder)
            IconButton(
                onClick = send,
                enabled = !isGenerating.value && conversation.value != null,
                content = Labels.sendIcon
            )
        }
    }
    if (showPromptDialog) {
        AlertDialog(
            onDismissRequest = { showPromptDialog = false },
            title = Labels.systemPromptTitle,
            text = {
                OutlinedTextField(promptDraft.value, { promptDraft.value = it }, placeholder = Labels.systemPromptPlaceholder)
            },
            confirmButton = {
                TextButton(onClick = {
                    systemPrompt.value = promptDraft.value
                    showPromptDialog = false
                    scope.launch { SystemPromptSaver(prefs, systemPrompt).save() }
                }, content = Labels.promptSaveText)
            },
            dismissButton = {
                TextButton(onClick = { showPromptDialog = false }, content = Labels.promptCancelText)
            },
        )
    }
    if (showUnload) {
        AlertDialog(
            onDismissRequest = { showUnload = false },
            title = Labels.unloadTitle,
            confirmButton = {
                TextButton(onClick = { showUnload = false; engineKey.intValue = -1 }, content = Labels.unloadConfirmText)
            },
            dismissButton = { TextButton(onClick = { showUnload = false }, content = Labels.unloadCancelText) },
        )
    }
}

/** One chat message; a reply shows its metrics once done, the user's message the waiting time meanwhile. */
@Composable
fun MessageBubble(message: ChatMessage) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (message.isUser) Alignment.End else Alignment.Start
    ) {
        Surface(
            color = if (message.isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(12.dp)
        ) {
            // Empty content shows an ellipsis; a reply that has no text yet appears this way.
            Text(
                message.content.ifEmpty { "…" }, Modifier.padding(10.dp),
                color = if (message.isError) MaterialTheme.colorScheme.error else Color.Unspecified
            )
        }
        val time = message.inferenceTimeMs
        // For a reply, missing values show as 0, except prompt tokens and the KV cache size, which
        // show a dash. For example, 1500 ms shows as 1.5s.
        val info = when {
            time == null -> null
            // Integer division truncates, so 2999 ms shows as 2s.
            message.isUser -> "⏳ ${time / 1000}s"
            else -> "⏱ %.1fs · 首字 %dms · %.1f tok/s · %s+%d tokens · 上下文 %d/%s".format(
                time / 1000f, message.firstTokenLatencyMs ?: 0, message.tokensPerSecond ?: 0f,
                message.promptTokens ?: "-", message.completionTokens ?: 0, message.contextTokens ?: 0, message.kvCacheMax ?: "-"
            )
        }
        info?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}

/** A history row: its time, its first words, and its delete button. */
@Composable
fun HistoryDeleteContent(onDelete: (ConversationRecord) -> Unit, record: ConversationRecord, timeText: String) {
    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(timeText, style = MaterialTheme.typography.labelSmall)
            // orEmpty covers a record with no messages, such as one read from the file.
            Text(record.messages.firstOrNull()?.content.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = { onDelete(record) }, content = Labels.deleteRecordIcon)
    }
}
