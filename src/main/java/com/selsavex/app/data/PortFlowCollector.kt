package com.selsavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PortFlowCollector(
  private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
  // Emits the stored port, or 8080 when none is set
  public override suspend fun emit(value: Preferences) {
    // The 8080 default is only emitted, never written back to preferences.
    collector.emit(value[AppPreferences.KEY_PORT] ?: 8080)
  }
}
