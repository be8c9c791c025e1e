package de.vallador.shared.data.preferences

object EncryptionChecker {
    // EncryptedSharedPreferences keeps its key keyset in the same file under this name.
    private const val KEY_KEYSET_ENTRY = "name=\"__androidx_security_crypto_encrypted_prefs_key_keyset__\""

    /**
     * A content counts as encrypted when it holds the keyset entry that EncryptedSharedPreferences
     * writes on creation; a plain file never has it, whatever words its values hold.
     */
    fun isEncrypted(content: String?): Boolean {
        if (content.isNullOrEmpty()) {
            return true // An empty file is considered encrypted
        }

        return content.contains(KEY_KEYSET_ENTRY)
    }
}
