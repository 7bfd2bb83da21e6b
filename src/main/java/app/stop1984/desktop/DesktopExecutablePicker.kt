/*
 * Opens a Swing chooser limited to .exe files and turns the chosen file into an ApplicationRule.
 * Cancelling, selecting nothing, choosing a non-regular file, or any exception while resolving or
 * parsing returns null.
 */
package app.stop1984.desktop

import app.stop1984.core.routing.ApplicationRule

import java.awt.Component
import java.nio.file.Files

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

internal object DesktopExecutablePicker {
    fun pick(parent: Component?): ApplicationRule? {
        val chooser = JFileChooser().apply {
            dialogTitle = "Выберите приложение"
            fileSelectionMode = JFileChooser.FILES_ONLY
            isAcceptAllFileFilterUsed = false
            fileFilter = FileNameExtensionFilter("Приложения Windows (*.exe)", "exe")
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null
        val selected = chooser.selectedFile?.toPath()?.toAbsolutePath()?.normalize() ?: return null
        return runCatching {
            if (!Files.isRegularFile(selected)) return@runCatching null
            // toRealPath resolves links and throws if the file is gone, and runCatching turns that
            // into null.
            ApplicationRule.parse(selected.toRealPath().toString())
        }.getOrNull()
    }
}
