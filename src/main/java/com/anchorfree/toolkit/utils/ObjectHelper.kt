/*
 * Returns a value unchanged, or throws a bare NullPointerException when it is null.
 */
package com.anchorfree.toolkit.utils

object ObjectHelper {
    @JvmStatic
    fun <T> requireNonNull(value: T?): T = value ?: throw NullPointerException()
}
