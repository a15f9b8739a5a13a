/*
 * Writes the max-token count into the preferences as given, overwriting the previous value.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMaxTokensEdit(
  private val tokens: Int
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<Int>(AppPreferences.KEY_MAX_TOKENS, tokens)
  }
}
