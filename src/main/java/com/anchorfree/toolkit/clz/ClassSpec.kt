/*
 * Creates an instance from a JSON-mapped class name through its no-argument constructor, and
 * rethrows any lookup or construction failure as ClassInflateException.
 */
package com.anchorfree.toolkit.clz

import com.google.gson.annotations.SerializedName

/** Names a class to build by reflection, with no-arg constructor. */
class ClassSpec<T>(@SerializedName("type") val type: String)

class ClassInflateException(cause: Throwable) : Exception(cause)

class ClassInflator private constructor() {
    /**
     * T is erased, so this cast checks nothing, and an object of the wrong class fails only where
     * the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> inflateClass(spec: ClassSpec<T>): T =
        try { Class.forName(spec.type).getDeclaredConstructor().newInstance() as T } catch (e: Exception) { throw ClassInflateException(e) }

    companion object {
        private val INSTANCE = ClassInflator()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
