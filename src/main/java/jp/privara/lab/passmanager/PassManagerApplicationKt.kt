package jp.privara.lab.passmanager

import jp.privara.lab.passmanager.Provider.PreferencesProvider

/**
 * Reads the companion value once. Accessing it before onCreate assigns prefs throws.
 */
val prefs: PreferencesProvider by lazy { PassManagerApplication.prefs!! }
