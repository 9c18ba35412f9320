package com.velnezo.desktop

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent
import kotlin.io.readBytes

object Resources {
    /**
     * Null when the resource is absent; the leading slash resolves the name from the classpath
     * root, not this package.
     */
    private fun bytes(name: String): ByteArray? =
        Resources::class.java.getResourceAsStream("/$name")?.readBytes()

    /** The detailed mascot image (PNG); empty if the resource is missing. */
    val detailedMascot: ByteArray by lazy { bytes("VelneZoDetailed.png") ?: ByteArray(0) }

    /**
     * Empty when the resource is missing, like detailedMascot.
     */
    val mascotSvg: ByteArray by lazy { bytes("VelneZoMascot.svg") ?: ByteArray(0) }

    /** Plays the mascot's shout. Best-effort: never throws. */
    fun playShout() {
        try {
            val stream = Resources::class.java.getResource("/VelneZoShout.wav")
                ?: return
            val clip = AudioSystem.getClip()
            // The clip holds the sound once open, so the stream is closed; the clip closes when it stops.
            AudioSystem.getAudioInputStream(stream).use { clip.open(it) }
            clip.addLineListener { if (it.type == LineEvent.Type.STOP) clip.close() }
            // Returns at once; playback continues in the background.
            clip.start()
        } catch (_: Throwable) {
            // no audio device / unsupported format — silence is fine
        }
    }
}
