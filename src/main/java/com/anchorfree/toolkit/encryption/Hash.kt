/*
 * Returns the SHA-512 of a string's UTF-8 bytes as 128 lowercase hex digits.
 */
package com.anchorfree.toolkit.encryption

import java.security.MessageDigest

object Hash {
    @JvmStatic
    fun sha512(value: String): String =
        MessageDigest.getInstance("SHA-512").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
