/*
 * Wraps ContentResolver's call, delete, insert and query so each one blocks the calling thread on
 * the IO dispatcher while retryOrNull reruns the operation. IllegalStateException and
 * IllegalArgumentException are retried, with a delay that grows linearly. Any other error is
 * logged and rethrown at once, as is a recoverable error on the last attempt.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ContentProviderWrapper(context: Context) {

  private val resolver = context.contentResolver

  companion object {
    private val LOGGER: Logger = Logger.create("SafeContentProviderWrapper")
  }

  /**
   * Only these two exception types are treated as transient, so any other throwable ends the
   * retries on its first occurrence.
   */
  private fun isRecoverableError(e: Throwable): Boolean {
    return e is IllegalStateException || e is IllegalArgumentException
  }

  private suspend fun <T> retryOrNull(
    maxRetries: Int, delayMs: Long, block: () -> T
  ): T? {
    // If maxRetries is zero or negative, the block never runs and null is returned.
    repeat(maxRetries) { attempt ->
      try {
        return block()
      } catch (e: Throwable) {
        val isLastAttempt = attempt == maxRetries - 1
        val recoverable = isRecoverableError(e)
        if (recoverable && !isLastAttempt) {
          LOGGER.error(
            "Recoverable ContentProvider error, retrying... [${attempt + 1}/$maxRetries]: ${e.message}"
          )
          // With delayMs 100 and three retries, the waits are 100 ms and then 200 ms before the
          // third and final attempt.
          delay((attempt + 1) * delayMs) // backoff
        } else {
          LOGGER.error(
            if (recoverable) "Final ContentProvider error after retries" else "Non-recoverable ContentProvider error",
            e
          )
          throw e
        }
      }
    }
    return null
  }

  fun call(
    uri: Uri,
    method: String,
    arg: String? = null,
    extras: Bundle? = null,
    retries: Int = 3,
    delayMs: Long = 100L
  ): Bundle? = runBlocking(Dispatchers.IO) {
    // runBlocking holds the caller for every attempt and delay, so on the main thread it stalls
    // for the whole backoff.
    retryOrNull(retries, delayMs) {
      resolver.call(uri, method, arg, extras)
    }
  }

  fun delete(
    uri: Uri,
    selection: String?,
    selectionArgs: Array<String>?,
    retries: Int = 3,
    delayMs: Long = 100L
  ): Int = runBlocking(Dispatchers.IO) {
    // retryOrNull returns null only when retries is not positive, and that case is reported as 0
    // deleted rows.
    retryOrNull(retries, delayMs) {
      resolver.delete(uri, selection, selectionArgs)
    } ?: 0
  }

  fun insert(
    uri: Uri,
    values: ContentValues?,
    retries: Int = 3,
    delayMs: Long = 100L
  ): Uri? = runBlocking(Dispatchers.IO) {
    retryOrNull(retries, delayMs) {
      resolver.insert(uri, values)
    }
  }

  /**
   * The returned Cursor is not closed here, so the caller owns it and must close it.
   */
  @SuppressLint("Recycle")
  fun query(
    uri: Uri,
    projection: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    sortOrder: String? = null,
    retries: Int = 3,
    delayMs: Long = 100L
  ): Cursor? = runBlocking(Dispatchers.IO) {
    retryOrNull(retries, delayMs) {
      resolver.query(uri, projection, selection, selectionArgs, sortOrder)
    }
  }

}
