package de.vallador.app.ui.settings.developer

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The developer settings store ("dataStoreDevMode"), for callers outside this package.
 */
fun getDeveloperDataStore(context: Context): DataStore<Preferences> = context.developerDataStore
