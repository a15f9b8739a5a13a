/*
 * Writes the keep-alive flag into the given preferences, replacing any stored value; shaped as an
 * edit transform.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetKeepAliveEdit(
  private val on: Boolean
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<Boolean>(AppPreferences.KEY_KEEP_ALIVE, on)
  }
}
