package de.vallador.shared.data.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import de.vallador.shared.getCoreApplicationContext
import io.github.aakira.napier.Napier
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Kept as plain SharedPreferences, apart from the files being migrated, so the flag can be read
 * before any encrypted file is opened.
 */
private const val MIGRATION_PREFS_NAME = "encryption_migration_prefs"

private const val KEY_MIGRATION_COMPLETE = "is_encryption_migration_complete"

@Suppress("SwallowedException")
fun createObservableSettings(name: String): ObservableSettings {
    val migrationPrefs = getCoreApplicationContext().getSharedPreferences(MIGRATION_PREFS_NAME, Context.MODE_PRIVATE)
    // One flag per settings name, e.g. name "user" gives key
    // "is_encryption_migration_complete_user".
    val migrationKey = "${KEY_MIGRATION_COMPLETE}_$name"

    // Perform migration if it hasn't been completed for this specific 'name'
    if (!migrationPrefs.getBoolean(migrationKey, false)) {
        Napier.d("Migration to EncryptedSharedPreferences not complete for $name. Starting migration.")

        val fileContent = SharedPreferencesUtils.readSharedPreferencesFile(getCoreApplicationContext(), name)
        // A null or empty read counts as encrypted, so such files are only marked as done and
        // nothing is copied.
        val isEncrypted = EncryptionChecker.isEncrypted(fileContent)
        if (!isEncrypted) {
            migrateToEncryptedSharedPreferences(name, migrationPrefs)
        } else {
            migrationPrefs.edit(commit = true) { putBoolean(migrationKey, true) }
        }
    } else {
        Napier.d("Migration already complete for $name.")
    }

    // A failed migration left the old values in the plain prefs and the flag unset: they stay in use
    // as they are until a later start migrates them.
    if (!migrationPrefs.getBoolean(migrationKey, false)) {
        return SharedPreferencesSettings(getCoreApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE))
    }

    // Any exception here deletes the file and retries once. Stored values are lost, and an
    // exception from the retry reaches the caller.
    val encryptedSharedPreferences =
        try {
            createEncryptedSharedPreferences(name)
        } catch (e: GeneralSecurityException) {
            handleAndRecreate(name, e)
        } catch (e: IOException) {
            handleAndRecreate(name, e)
        } catch (e: Exception) {
            handleAndRecreate(name, e)
        }

    return SharedPreferencesSettings(encryptedSharedPreferences)
}

/**
 * AES256_SIV is deterministic, so a preference name always maps to the same stored key. Values use
 * AES256_GCM.
 */
private fun createEncryptedSharedPreferences(name: String): SharedPreferences =
    EncryptedSharedPreferences.create(
        getCoreApplicationContext(),
        name,
        MasterKey
            .Builder(getCoreApplicationContext())
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

private fun handleAndRecreate(
    name: String,
    e: Exception,
): SharedPreferences {
    Napier.e("Failed to create/read encrypted shared preferences for $name. Deleting and recreating.")

    // The context keeps the prefs object it loaded, so its entries are cleared too: else the retry
    // reads the rejected keyset again from memory. Both the file and its .xml.bak backup are
    // removed, so Android cannot restore the rejected content from the backup.
    getCoreApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit(commit = true) { clear() }
    deleteSharedPreferencesFile(getCoreApplicationContext(), name)

    // Retry creating encrypted shared preferences
    return createEncryptedSharedPreferences(name)
}

private fun deleteSharedPreferencesFile(
    context: Context,
    fileName: String,
) {
    // Follows the platform layout <dataDir>/shared_prefs/<name>.xml. A failed delete is only
    // logged.
    val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
    val prefsFile = File(prefsDir, "$fileName.xml")
    val backupFile = File(prefsDir, "$fileName.xml.bak")

    if (prefsFile.exists()) {
        if (!prefsFile.delete()) {
            Napier.e("Failed to delete corrupted SharedPreferences file: ${prefsFile.absolutePath}")
        }
    }

    if (backupFile.exists()) {
        if (!backupFile.delete()) {
            Napier.e("Failed to delete corrupted SharedPreferences backup file: ${backupFile.absolutePath}")
        }
    }
}

/**
 * Returns the same object as the observable variant, so both entry points share migration and
 * recovery.
 */
fun createEncryptedSettings(name: String): Settings = createObservableSettings(name)

/**
 * Handles the migration of existing unencrypted SharedPreferences data
 * to the new EncryptedSharedPreferences for a given name.
 * It reads all data from the old preferences, handles potential decryption issues,
 * and writes it to the new encrypted preferences.
 */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
private fun migrateToEncryptedSharedPreferences(
    prefName: String,
    migrationPrefs: SharedPreferences,
) {
    val oldSharedPreferences = getCoreApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE)

    // After the clear below, these entries exist only in this map until they are written back, to
    // the encrypted prefs or, if that fails, to these plain ones.
    val allOldEntries: Map<String, Any?> = oldSharedPreferences.all

    // Delete all entries from the old SharedPreferences to prevent reading them
    oldSharedPreferences.edit(commit = true) { clear() }

    // With nothing to copy, the flag is set without creating the encrypted file.
    if (allOldEntries.isEmpty()) {
        migrationPrefs.edit(commit = true) { putBoolean("${KEY_MIGRATION_COMPLETE}_$prefName", true) }
        Napier.d("No data to migrate for $prefName. Marking migration as complete.")
        return
    }

    try {
        val newEncryptedPrefs = createEncryptedSharedPreferences(prefName)

        newEncryptedPrefs.edit(commit = true) { putEntries(allOldEntries) }

        // The flag is set only after the commit above has returned.
        migrationPrefs.edit(commit = true) { putBoolean("${KEY_MIGRATION_COMPLETE}_$prefName", true) }
        Napier.d("Successfully migrated $prefName to EncryptedSharedPreferences.")
    } catch (e: GeneralSecurityException) {
        // Every failure path writes the values cleared above back in place of whatever the failed
        // attempt left, and leaves the flag unset, so a later start migrates them again.
        Napier.e("Security exception during migration for $prefName. Migration aborted.")
        restoreEntries(oldSharedPreferences, allOldEntries)
    } catch (e: IOException) {
        Napier.e("IO exception during migration for $prefName. Migration aborted.")
        restoreEntries(oldSharedPreferences, allOldEntries)
    } catch (e: Exception) {
        restoreEntries(oldSharedPreferences, allOldEntries)
        Napier.e("Unexpected exception during migration for $prefName. Migration aborted. Exception: ${e.message}")
    }
}

private fun restoreEntries(prefs: SharedPreferences, entries: Map<String, Any?>) =
    prefs.edit(commit = true) {
        clear()
        putEntries(entries)
    }

private fun SharedPreferences.Editor.putEntries(entries: Map<String, Any?>) {
    for ((key, value) in entries) {
        Napier.d("Copying key '$key'.")
        // Only these five scalar types are copied (the settings library stores no others). A
        // Set<String> value reaches the else branch and is dropped.
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            is Long -> putLong(key, value)
            else -> Napier.w("Unknown type for key '$key'. Value was not copied.")
        }
    }
}
