/*
 * Shows an open or save dialog and returns the chosen file, trying the native picker first and
 * falling back to an AWT dialog when it is unavailable or its call fails; both routes share
 * FilePicker.lastFolder as the starting folder.
 */
package com.velnezo.desktop

import com.velnezo.desktop.platform.FilePicker
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Open and save choosers: the native [FilePicker] where it is available (Windows), else a plain
 * AWT [FileDialog]. Returns null when cancelled.
 */
object FileChooser {
    /** [extensions] are names without dots; an empty list means any file. */
    fun choose(save: Boolean, suggested: String?, extensions: List<String>): File? {
        val picked = if (FilePicker.isAvailable) {
            // getOrElse turns a failed native call into a second try with the AWT dialog.
            FilePicker.choose(save, suggested, extensions).getOrElse { awt(save, suggested, extensions) }
        } else {
            awt(save, suggested, extensions)
        } ?: return null
        // A saved file typed without one of the extensions gets the first.
        return if (save && extensions.isNotEmpty() && picked.extension.lowercase() !in extensions)
            // The check lowercases the typed extension, so with extensions [svg] a typed logo
            // becomes logo.svg while logo.SVG is kept as it is.
            File(picked.path + "." + extensions.first()) else picked
    }

    private fun awt(save: Boolean, suggested: String?, extensions: List<String>): File? {
        val dialog = FileDialog(null as Frame?, if (save) "Save" else "Open", if (save) FileDialog.SAVE else FileDialog.LOAD)
        FilePicker.lastFolder?.let { dialog.directory = it }
        if (suggested != null) dialog.file = suggested
        if (extensions.isNotEmpty()) {
            dialog.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in extensions }
        }
        // Blocks until the dialog closes.
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        // The folder is stored only after a confirmed pick, so a cancel keeps the previous folder.
        FilePicker.lastFolder = dir
        return File(dir, name)
    }
}
