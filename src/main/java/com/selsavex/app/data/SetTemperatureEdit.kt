/*
 * Writes the temperature as a Float into the preferences, replacing any earlier value under that
 * key.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTemperatureEdit(
  private val temp: Float
) : suspend (MutablePreferences) -> Unit {
  public override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set<Float>(AppPreferences.KEY_TEMPERATURE, temp)
  }
}
