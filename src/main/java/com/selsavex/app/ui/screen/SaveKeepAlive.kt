/*
 * Stores the keep-alive flag by handing it straight to the preferences.
 */
package com.selsavex.app.ui.screen

import com.selsavex.app.data.AppPreferences

suspend fun saveKeepAlive(prefs: AppPreferences, keepAlive: Boolean) { prefs.setKeepAlive(keepAlive) }
