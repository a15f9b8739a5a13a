package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

internal class SetModelCustomNameEdit(
  private val customName: String,
  private val modelId: String
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    // Custom names are stored as one JSON object keyed by model id
    val json = prefs.get<String>(AppPreferences.KEY_MODEL_CUSTOM_NAMES) ?: "{}"
    // Unparseable stored JSON becomes an empty object, so saving drops every other model's name.
    val map = try {
      JSONObject(json)
    } catch (e: Exception) {
      JSONObject()
    }
    // A blank name clears the custom name
    if (customName.isBlank()) {
      map.remove(modelId)
    } else {
      // Non-blank names are stored untrimmed.
      map.put(modelId, customName)
    }
    prefs.set<String>(AppPreferences.KEY_MODEL_CUSTOM_NAMES, map.toString())
  }
}
