/*
 * Stores the server port, passing the number to the preferences without altering it.
 */
package com.selsavex.app.ui.screen

import com.selsavex.app.data.AppPreferences

suspend fun saveServerPort(prefs: AppPreferences, port: Int) { prefs.setServerPort(port) }
