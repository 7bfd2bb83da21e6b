/*
 * Keeps the most recent diagnostic lines in a bounded FIFO, and append and snapshot lock the same
 * instance.
 */
package app.stop1984.desktop

import java.util.ArrayDeque

class DesktopDiagnosticBuffer(
    private val capacity: Int = 3_000,
) {
    private val lines = ArrayDeque<String>()

    init {
        require(capacity in 1..3_000)
    }

    @Synchronized
    fun append(line: String) {
        require(line.length <= 512)
        require(!line.contains('\n') && !line.contains('\r'))
        // The oldest lines are evicted first: with capacity 3 and lines a, b, c, appending d
        // leaves b, c, d.
        while (lines.size >= capacity) {
            lines.removeFirst()
        }
        lines.addLast(line)
    }

    @Synchronized
    fun snapshot(): List<String> = lines.toList()
}
