/*
 * Lambda-implementable hook that replaces a target path with a source path and may throw
 * IOException.
 */
package app.stop1984.core.credential

import java.io.IOException
import java.nio.file.Path

fun interface RolloutAdmissionAtomicReplacer {
    @Throws(IOException::class)
    fun replace(source: Path, target: Path)
}
