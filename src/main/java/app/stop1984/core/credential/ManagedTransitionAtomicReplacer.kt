/*
 * Replaces the target path with the source path, signalling failure by throwing IOException.
 */
package app.stop1984.core.credential

import java.io.IOException
import java.nio.file.Path

fun interface ManagedTransitionAtomicReplacer {
    @Throws(IOException::class)
    fun replace(source: Path, target: Path)
}
