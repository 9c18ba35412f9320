package com.velnezo.desktop.platform

import java.io.File
import java.util.prefs.Preferences
import org.lwjgl.system.MemoryStack
import org.lwjgl.util.nfd.NFDFilterItem
import org.lwjgl.util.nfd.NativeFileDialog

/**
 * Native file dialogs via NFD (Native File Dialog), bundled by LWJGL. Only available on Windows.
 */
object FilePicker {
    /**
     * Read once, when the object is first used.
     */
    val isAvailable: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows")

    private val prefs = Preferences.userRoot().node("com/velnezo/desktop")

    /** Folder of the last chosen file, if it still exists. */
    var lastFolder: String?
        get() = prefs.get("lastFolder", null)?.takeIf { File(it).isDirectory }
        set(value) { if (value != null) prefs.put("lastFolder", value) }

    /**
     * Shows the dialog, blocking until it closes.
     *
     * [extensions] are names without dots; an empty list means any file. Returns the chosen
     * file, or null when cancelled.
     */
    fun choose(save: Boolean, suggested: String?, extensions: List<String>): Result<File?> {
        // The dialog thread overwrites this; join() below makes that write visible here.
        var result: Result<File?> = Result.failure(IllegalStateException("No answer from the file dialog"))
        // Own thread, not the caller's.
        val t = Thread({ result = runCatching { show(save, suggested, extensions) } }, "file-dialog")
        t.start()
        // Blocks the caller until the dialog closes.
        t.join()
        // Failures and cancels leave the saved folder unchanged.
        result.getOrNull()?.parent?.let { lastFolder = it } // a cancelled dialog leaves it alone
        return result
    }

    private fun show(save: Boolean, suggested: String?, extensions: List<String>): File? {
        // Each call inits NFD, paired with NFD_Quit in finally. If init fails, it throws before
        // the try, so Quit is not called.
        if (NativeFileDialog.NFD_Init() != NativeFileDialog.NFD_OKAY)
            error(NativeFileDialog.NFD_GetError() ?: "Couldn't start the file dialog")
        try {
            MemoryStack.stackPush().use { stack ->
                val out = stack.mallocPointer(1)
                // A null filter list lets the dialog show every file.
                val filters = if (extensions.isEmpty()) null else
                    NFDFilterItem.malloc(1, stack).also {
                        it.get(0)
                            .name(stack.UTF8(if (save) "VelneZo files" else "Pictures and designs"))
                            .spec(stack.UTF8(extensions.joinToString(",")))
                    }
                val res = if (save)
                    // lastFolder is null when the saved folder no longer exists, so NFD picks its
                    // own start.
                    NativeFileDialog.NFD_SaveDialog(out, filters, lastFolder, suggested)
                else
                    NativeFileDialog.NFD_OpenDialog(out, filters, lastFolder)
                return when (res) {
                    // The path is copied into a File before the native string is freed.
                    NativeFileDialog.NFD_OKAY -> File(out.getStringUTF8(0)).also {
                        NativeFileDialog.NFD_FreePath(out[0])
                    }
                    NativeFileDialog.NFD_CANCEL -> null
                    else -> error(NativeFileDialog.NFD_GetError() ?: "File dialog failed ($res)")
                }
            }
        } finally {
            NativeFileDialog.NFD_Quit()
        }
    }
}
