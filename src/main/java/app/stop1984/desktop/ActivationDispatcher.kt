/*
 * Delivers a signal to a handler that may be installed later, always invoking it outside the lock.
 */
package app.stop1984.desktop

/** Runs the activation handler, holding a signal that arrives before a handler is set. */
internal class ActivationDispatcher {
    private val lock = Any()
    private var handler: (() -> Unit)? = null
    private var pending = false

    fun signal() {
        val next = synchronized(lock) {
            handler ?: run {
                pending = true
                null
            }
        }
        // Runs after the lock is released, so the handler never runs while the lock is held.
        next?.invoke()
    }

    fun setHandler(next: (() -> Unit)?) {
        val wake = synchronized(lock) {
            handler = next
            // Several early signals collapse into one wake-up. Setting null keeps it pending.
            if (next != null && pending) {
                pending = false
                next
            } else {
                null
            }
        }
        wake?.invoke()
    }
}
