package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class CustomNamesCollector(
    private val customNames: MutableState<Map<String, String>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Stored as a JSON object of modelId -> custom name; unparsable data yields no names
        val map = try {
            val obj = JSONObject(value)
            val m = mutableMapOf<String, String>()
            // One failing entry discards every name, because the whole map is built inside the
            // try.
            obj.keys().forEach { k -> m[k] = obj.getString(k) }
            m
        } catch (e: Exception) { emptyMap() }
        // Replaces the map rather than merging, so names missing from this emission disappear.
        customNames.value = map
    }
}
