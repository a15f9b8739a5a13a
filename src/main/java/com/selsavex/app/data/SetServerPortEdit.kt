/*
 * Writes the server port; once it is set, PortFlowCollector reads this value instead of its 8080
 * fallback.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetServerPortEdit(
  private val port: Int
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<Int>(AppPreferences.KEY_PORT, port)
  }
}
