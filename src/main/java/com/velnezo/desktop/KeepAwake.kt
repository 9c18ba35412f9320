package com.velnezo.desktop

import org.lwjgl.system.JNI
import org.lwjgl.system.windows.WindowsLibrary

/**
 * Keep the computer awake (and the display on) while a job runs.
 * Windows-only mechanism; a no-op elsewhere.
 *
 * The mechanism is the Win32 `SetThreadExecutionState` called from the thread
 * that must stay awake; the wake state is per-thread. So one daemon thread sets
 * it and parks until [hold] is called with false, then releases it.
 */
object KeepAwake {
    private var holder: Thread? = null

    @Synchronized
    fun hold(on: Boolean) {
        val os = System.getProperty("os.name") ?: ""
        if (!os.startsWith("Windows")) return
        // Repeated hold(true) calls are ignored, so only one holder thread exists.
        if (on && holder == null) {
            holder = Thread({
                set(ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED)
                try {
                    while (true) Thread.sleep(Long.MAX_VALUE)
                } catch (e: InterruptedException) {
                    set(ES_CONTINUOUS)
                }
            }, "keep-awake").apply {
                // As a daemon, the thread never keeps the JVM alive on quit.
                isDaemon = true
                start()
            }
        } else if (!on) {
            holder?.interrupt()
            holder = null
        }
    }

    private fun set(flags: Long) {
        runCatching {
            // The library is freed after the call, so each start or stop loads it only for that call.
            WindowsLibrary("kernel32").use { k32 ->
                val fn = k32.getFunctionAddress("SetThreadExecutionState")
                // The Int conversion keeps the 32-bit pattern, so ES_CONTINUOUS's high bit survives as
                // a negative Int.
                if (fn != 0L) JNI.invokeI(flags.toInt(), fn)
            }
        }
    }

    private const val ES_CONTINUOUS = 0x80000000L
    private const val ES_SYSTEM_REQUIRED = 0x00000001L
    private const val ES_DISPLAY_REQUIRED = 0x00000002L
}
