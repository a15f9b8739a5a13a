/*
 * Records which model is selected by writing its string under the selected-model key, replacing
 * any earlier choice.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSelectedModelEdit(
  private val model: String
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<String>(AppPreferences.KEY_SELECTED_MODEL, model)
  }
}
