package com.dratetor.gen2.ui.session

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A string kept on disk, encrypted with AES-GCM under a key the caller supplies. The file holds the 12-byte nonce
 * followed by the ciphertext and tag.
 */
class SealedFile(
    private val file: File,
    /** Asked for at the moment of use, not held. */
    private val key: () -> SecretKey?,
) {
    /** `null` when nothing is stored, no key is available, or the content cannot be opened with the key. */
    fun read(): String? {
        if (!file.isFile) return null
        val k = key() ?: return null
        return runCatching {
            val sealed = file.readBytes()
            val cipher = Cipher.getInstance(CIPHER).apply {
                // Bytes 0 to 11 are the nonce; a truncated, altered or wrongly keyed file fails
                // the tag check and reads as null.
                init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(TAG_BITS, sealed, 0, NONCE))
            }
            // The rest includes the 16-byte tag: a 5-byte string is stored in 12 + 5 + 16 = 33
            // bytes.
            cipher.doFinal(sealed, NONCE, sealed.size - NONCE).decodeToString()
        }.getOrNull()
    }

    /** Written to a staging file and then renamed over the target; `null` deletes the file. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun write(value: String?) {
        if (value == null) {
            file.delete()
            return
        }

        // Without a key nothing is written and any existing file stays.
        val k = key() ?: return
        // Without parameters the provider picks a fresh random nonce for every write.
        val cipher = Cipher.getInstance(CIPHER).apply { init(Cipher.ENCRYPT_MODE, k) }
        // The provider's nonce must be twelve bytes; it is prepended, and doFinal appends the tag.
        val nonce = cipher.iv.also { check(it.size == NONCE) { "A ${it.size}-byte GCM nonce" } }
        val next = nonce + cipher.doFinal(value.encodeToByteArray())

        file.parentFile?.mkdirs()
        val staging = File(file.parentFile, "${file.name}.next")
        staging.writeBytes(next)
        // Owner-only access is best effort; filesystems without POSIX attributes throw and are
        // ignored.
        runCatching { Files.setPosixFilePermissions(staging.toPath(), PosixFilePermissions.fromString("rw-------")) }
        // If renaming over the existing file fails, delete it and rename again.
        if (!staging.renameTo(file)) { file.delete(); staging.renameTo(file) }
    }

    private companion object {
        const val CIPHER = "AES/GCM/NoPadding"
        const val NONCE = 12
        const val TAG_BITS = 128
    }
}
