/*
 * Writes the top-k value as an Int, replacing whatever top-k was stored before.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTopKEdit(
  private val k: Int
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<Int>(AppPreferences.KEY_TOP_K, k)
  }
}
