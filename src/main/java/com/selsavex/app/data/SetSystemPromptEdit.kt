/*
 * Writes the system prompt text under its key in the preferences, overwriting any previously
 * stored prompt.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSystemPromptEdit(
  private val prompt: String
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<String>(AppPreferences.KEY_SYSTEM_PROMPT, prompt)
  }
}
