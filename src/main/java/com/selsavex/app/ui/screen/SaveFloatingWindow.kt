/*
 * Persists the floating-window toggle by passing the checked flag straight to the preferences.
 */
package com.selsavex.app.ui.screen

import com.selsavex.app.data.AppPreferences

suspend fun saveFloatingWindow(prefs: AppPreferences, checked: Boolean) { prefs.setFloatingWindow(checked) }
