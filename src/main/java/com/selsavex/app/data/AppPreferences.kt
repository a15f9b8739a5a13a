package com.selsavex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The app's settings in one DataStore file; every screen and the server share it.
 */
class AppPreferences(context: Context) {
    private val store = storeFor(context.applicationContext)

    val port: Flow<Int> = PortFlow(store.data)
    val keepAlive: Flow<Boolean> = store.data.map { it[KEY_KEEP_ALIVE] ?: false }
    val idleTimeoutMin: Flow<Int> = store.data.map { it[KEY_IDLE_TIMEOUT] ?: 0 }
    val floatingWindow: Flow<Boolean> = store.data.map { it[KEY_FLOATING_WINDOW] ?: false }
    val maxTokens: Flow<Int> = store.data.map { it[KEY_MAX_TOKENS] ?: 2048 }
    val temperature: Flow<Float> = store.data.map { it[KEY_TEMPERATURE] ?: 0.7f }
    val topK: Flow<Int> = store.data.map { it[KEY_TOP_K] ?: 40 }
    val topP: Flow<Float> = store.data.map { it[KEY_TOP_P] ?: 0.95f }
    val backend: Flow<String> = store.data.map { it[KEY_BACKEND] ?: "CPU" }
    val selectedModel: Flow<String> = store.data.map { it[KEY_SELECTED_MODEL] ?: "gemma4-e2b" }
    val systemPrompt: Flow<String> = store.data.map { it[KEY_SYSTEM_PROMPT] ?: "" }
    /** JSON object of model id -> custom name. */
    val modelCustomNames: Flow<String> = store.data.map { it[KEY_MODEL_CUSTOM_NAMES] ?: "{}" }

    suspend fun setServerPort(port: Int) { store.edit(SetServerPortEdit(port)) }
    suspend fun setKeepAlive(on: Boolean) { store.edit(SetKeepAliveEdit(on)) }
    suspend fun setIdleTimeoutMin(minutes: Int) { store.edit { it[KEY_IDLE_TIMEOUT] = minutes } }
    suspend fun setFloatingWindow(on: Boolean) { store.edit { it[KEY_FLOATING_WINDOW] = on } }
    suspend fun setMaxTokens(tokens: Int) { store.edit(SetMaxTokensEdit(tokens)) }
    suspend fun setTemperature(temp: Float) { store.edit(SetTemperatureEdit(temp)) }
    suspend fun setTopK(k: Int) { store.edit(SetTopKEdit(k)) }
    suspend fun setTopP(p: Float) { store.edit(SetTopPEdit(p)) }
    suspend fun setBackend(backend: String) { store.edit { it[KEY_BACKEND] = backend } }
    suspend fun setSelectedModel(model: String) { store.edit(SetSelectedModelEdit(model)) }
    suspend fun setSystemPrompt(prompt: String) { store.edit(SetSystemPromptEdit(prompt)) }
    suspend fun setModelCustomName(modelId: String, customName: String) {
        store.edit(SetModelCustomNameEdit(customName, modelId))
    }

    companion object {
        val KEY_PORT = intPreferencesKey("server_port")
        val KEY_KEEP_ALIVE = booleanPreferencesKey("keep_alive")
        val KEY_IDLE_TIMEOUT = intPreferencesKey("idle_timeout_min")
        val KEY_FLOATING_WINDOW = booleanPreferencesKey("floating_window")
        val KEY_MAX_TOKENS = intPreferencesKey("max_tokens")
        val KEY_TEMPERATURE = floatPreferencesKey("temperature")
        val KEY_TOP_K = intPreferencesKey("top_k")
        val KEY_TOP_P = floatPreferencesKey("top_p")
        val KEY_BACKEND = stringPreferencesKey("backend")
        val KEY_SELECTED_MODEL = stringPreferencesKey("selected_model")
        val KEY_SYSTEM_PROMPT = stringPreferencesKey("system_prompt")
        val KEY_MODEL_CUSTOM_NAMES = stringPreferencesKey("model_custom_names")

        // DataStore allows one instance per file, so all AppPreferences of a file share it.
        private val stores = HashMap<String, DataStore<Preferences>>()

        private fun storeFor(context: Context): DataStore<Preferences> = synchronized(stores) {
            val file = context.preferencesDataStoreFile("settings")
            stores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } }
        }
    }
}
