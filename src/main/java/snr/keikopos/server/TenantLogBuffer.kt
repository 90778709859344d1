/*
 * Batches activity messages per tenant email and writes them as one info log line once a second
 * passes with no new message for that tenant.
 */
package snr.keikopos.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TenantLogBuffer {
  private val buffer = mutableMapOf<String, MutableList<String>>()
  private val jobs   = mutableMapOf<String, Job>()
  private val scope  = CoroutineScope(Dispatchers.Default + SupervisorJob())

  fun log(email: String, message: String) {
    // The lock on buffer also guards jobs, so adding a message and flushing never interleave.
    synchronized(buffer) {
      buffer.getOrPut(email) { mutableListOf() }.add(message)
      jobs[email]?.cancel()
      // Each new message restarts the pending flush for this tenant.
      jobs[email] = scope.launch {
        delay(1_000)
        flush(email)
      }
    }
  }

  private fun flush(email: String) {
    // Both entries are removed under the lock, so a later message starts a new batch; a missing
    // list ends the flush here.
    val logs = synchronized(buffer) {
      jobs.remove(email)
      buffer.remove(email)
    } ?: return
    logger.info("[{}] Activity: {}", email, logs.joinToString(", "))
  }
}
