/*
 * Hands back the user files' legacy cleanup Int result, or its failure, unchanged.
 */
package app.stop1984.desktop

internal fun cleanupLegacyFiles(updateUserFiles: DesktopUpdateUserFiles): Result<Int> = updateUserFiles.cleanupLegacyFiles()
