/*
 * Gathers the hydra connection errors of one attempt and reduces them to one representative code.
 * onHydraConnectionError counts each code and collects its distinct non-null extras. genericError
 * returns the most frequent code, prefers 186 on a tie, and returns -100 when nothing was
 * recorded.
 */
package unified.vpn.sdk

import android.util.SparseArray
import android.util.SparseIntArray

class HydraConnectionErrorPool {

    private fun getPriority(code: Int): Int {
        return when (code) {
            // 186 ranks 101 and every other code ranks 100, so priority only decides ties in
            // frequency.
            186 -> {
                DEFAULT_PRIORITY + 1
            }

            else -> {
                DEFAULT_PRIORITY
            }
        }
    }

    // used to find most trouble
    private val errorCodeToFrequency = SparseIntArray()

    // used to collect all error extra values for specific code
    private val errorCodeToExtras = SparseArray<Set<String>>()

    fun getExtrasForCode(code: Int): Set<String> {
        // A code with no recorded extras yields an empty set.
        return errorCodeToExtras.get(code, emptySet())
    }

    val genericError: Int
        get() {
            // generic empty error
            if (errorCodeToFrequency.size() == 0) {
                return -100
            }
            if (errorCodeToFrequency.size() == 1) {
                // A single code is returned whatever its count.
                return errorCodeToFrequency.keyAt(0)
            }

            // have several errors:
            // * find max frequency
            // * find all frequency with max values but different error codes
            // * sort with priority : error 186 has priority +1
            // * return first
            var maxFrequency = 0
            // Example with counts {5:2, 7:1, 186:2}: the maximum is 2, the candidates are [5,
            // 186], and 186 sorts first.
            for (idx in 0 until errorCodeToFrequency.size()) {
                val frequency = errorCodeToFrequency.valueAt(idx)
                maxFrequency = Math.max(maxFrequency, frequency)
            }
            val maxFrequencyCodes: MutableList<Int> = ArrayList()
            for (idx in 0 until errorCodeToFrequency.size()) {
                val frequency = errorCodeToFrequency.valueAt(idx)
                val code = errorCodeToFrequency.keyAt(idx)
                if (frequency == maxFrequency) {
                    maxFrequencyCodes.add(code)
                }
            }

            // sort with priority, return first with max priority
            maxFrequencyCodes.sortWith { o1: Int?, o2: Int? ->
                getPriority(
                    o2!!
                ).compareTo(getPriority(o1!!))
            }
            // The list is never empty here, because the maximum was taken from the stored values.
            // The keys come in ascending order and the sort is stable, so ties between non-186
            // codes go to the lowest code.
            return maxFrequencyCodes[0]
        }

    val isEmpty: Boolean
        get() = errorCodeToFrequency.size() == 0

    fun onHydraConnectionError(
        errorCode: Int,
        extra: String?
    ) {
        // A code seen for the first time starts from 0.
        val lastFrequency = errorCodeToFrequency[errorCode, 0]
        errorCodeToFrequency.put(errorCode, lastFrequency + 1)
        if (extra != null) {
            // The value is stored as a Set but created as a HashSet, so it is cast back in order
            // to add to it. Duplicate extras collapse into one.
            @Suppress("UNCHECKED_CAST")
            val extras = errorCodeToExtras[errorCode] as MutableSet<String>?
                ?: HashSet<String>().also { errorCodeToExtras.put(errorCode, it) }
            extras.add(extra)
        }
    }

    companion object {
        private const val DEFAULT_PRIORITY = 100
    }
}
