/*
 * Stores the idle timeout in minutes, passing the number to the preferences unchanged.
 */
package com.selsavex.app.ui.screen

import com.selsavex.app.data.AppPreferences

suspend fun saveIdleTimeout(prefs: AppPreferences, minutes: Int) { prefs.setIdleTimeoutMin(minutes) }
