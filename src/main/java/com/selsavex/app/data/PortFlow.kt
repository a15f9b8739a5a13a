/*
 * Turns a stream of Preferences into a stream of port numbers by wrapping each downstream
 * collector in PortFlowCollector.
 */
package com.selsavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class PortFlow(
  private val upstream: Flow<Preferences>
) : Flow<Int> {
  public override suspend fun collect(collector: FlowCollector<Int>): Unit = upstream.collect(PortFlowCollector(collector))
}
