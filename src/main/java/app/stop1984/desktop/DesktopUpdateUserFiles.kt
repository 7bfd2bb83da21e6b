/*
 * Deletes leftover update files from the updates and relauncher folders under the product root and
 * returns how many were removed. Only regular files whose whole name matches that folder's pattern
 * are deleted. Symbolic links, subfolders and other names are left alone, and the default root
 * requires LOCALAPPDATA to be set.
 */
package app.stop1984.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.stream.Stream

class DesktopUpdateUserFiles(private val productRoot: Path = defaultProductRoot()) {
    fun cleanupLegacyFiles(): Result<Int> = runCatching {
        cleanupDirectory(productRoot.resolve("updates"), LEGACY_DOWNLOAD_PATTERN) +
            cleanupDirectory(productRoot.resolve("relauncher"), RELAUNCHER_PATTERN)
    }

    private fun cleanupDirectory(directory: Path, allowedName: Regex): Int {
        val options = arrayOf<LinkOption>(LinkOption.NOFOLLOW_LINKS)
        // A missing folder, or one reached through a symbolic link, counts as zero removals rather
        // than as an error.
        if (!Files.isDirectory(directory, *options) || Files.isSymbolicLink(directory)) return 0
        return Files.list(directory).use { entries: Stream<Path> ->
            entries.filter { path ->
                allowedName.matches(path.fileName.toString()) &&
                    Files.isRegularFile(path, *options) &&
                    !Files.isSymbolicLink(path)
            }.mapToInt { path ->
                // A file that cannot be deleted is skipped and not counted.
                val removed = runCatching { Files.deleteIfExists(path) }
                    .getOrDefault(false)
                if (removed) 1 else 0
            }.sum()
        }
    }

    private companion object {
        /**
         * The whole name must match: a versioned x64 MSI name ending in .part matches, while one
         * with a two-part version does not.
         */
        private val LEGACY_DOWNLOAD_PATTERN = Regex("""Stop1984-[0-9]+\.[0-9]+\.[0-9]+-(x64\.msi|manifest\.json)(\.part)?""")
        private val RELAUNCHER_PATTERN = Regex("""(Stop1984-relauncher-[0-9]+\.[0-9]+\.[0-9]+\.exe(\.part)?|relauncher-[0-9]+\.[0-9]+\.[0-9]+\.log)""")

        private fun defaultProductRoot(): Path {
            val local = System.getenv("LOCALAPPDATA")?.trim().orEmpty()
            require(local.isNotEmpty()) { "LOCALAPPDATA is unavailable" }
            return Path.of(local, "Stop1984")
        }
    }
}
