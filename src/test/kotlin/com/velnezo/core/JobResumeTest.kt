/*
 * Tests planning the restart of an interrupted G-code job. The plan finds where to resume from the
 * confirmed line count and the last known head position. It then rebuilds the machine state ahead
 * of the remaining lines, and tail supplies the power in force to the first resumed move.
 */
package com.velnezo.core

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class JobResumeTest {
    // 200 one-millimetre cuts along Y0: command 4 is "G1 X1 Y0 S500 F1000", command 3 + i ends at X i.
    private val job = listOf("; job", "G21", "G90", "M5 S0", "M4 S0", "G1 X1 Y0 S500 F1000") +
        (2..200).map { "X$it" } + listOf("M5 S0", "", "G0 X0 Y0")

    @Test
    fun planResumesWhereTheHeadStopped() {
        // The head was last seen at X140.5, on the cut to X141, while 150 lines were confirmed.
        val plan = JobResume.plan(job, 150, 140.5, 0.0)!!
        // Index 144 is 3 + 141, the cut ending at X141 that the head was on.
        assertEquals(144, plan.fromIndex)
        // The restart turns the beam off, resets absolute millimetres, travels to the cut's start
        // at X140 and restores M4, and the first cut gets back its S500.
        assertEquals(listOf("M5 S0", "G90 G21", "G0 X140 Y0", "M4 S0", "G1 X140 Y0 F1000", "X141 S500", "X142"), plan.lines.take(7))
        assertEquals(listOf("M5 S0", "G0 X0 Y0"), plan.lines.takeLast(2))
        assertEquals(144.0 / 206, plan.fractionDone)
        // Without a known position it backs up 128 lines from the confirmed one.
        val blind = JobResume.plan(job, 150, null, null)!!
        // 150 - 128 = 22.
        assertEquals(22, blind.fromIndex)
        assertEquals(listOf("G0 X18 Y0", "M4 S0", "G1 X18 Y0 F1000", "X19 S500"), blind.lines.subList(2, 6))
    }

    @Test
    fun planRefusesUnfollowableProgramsAndRestoresPower() {
        // Relative G91 moves cannot be followed, so there is no plan.
        assertNull(JobResume.plan(listOf("G91", "G1 X5 S100 F600"), 1, null, null))
        // An arc move makes the program unfollowable as well.
        assertNull(JobResume.plan(listOf("G1 X5 S100 F600", "G2 X10 Y0 I2.5 J0"), 1, null, null))
        // A program with no moves gives nothing to resume.
        assertNull(JobResume.plan(listOf("; nothing"), 0, null, null))
        // The first move gets the power in force unless a line sets its own first.
        assertEquals(listOf("G1 X5 S0 F600", "G0 X7"), JobResume.tail(listOf("G21", "G1 X5 S0 F600", "G0 X7"), 1, 30.0))
        // The first move has no S word, so S30 is appended to it.
        assertEquals(listOf("G0 X7 S30", "G1 X8"), JobResume.tail(listOf("G0 X7", "G1 X8"), 0, 30.0))
    }
}
