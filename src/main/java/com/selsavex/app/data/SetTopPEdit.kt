/*
 * Writes the top-p value as a Float, replacing whatever top-p was stored before.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTopPEdit(
  private val p: Float
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<Float>(AppPreferences.KEY_TOP_P, p)
  }
}
