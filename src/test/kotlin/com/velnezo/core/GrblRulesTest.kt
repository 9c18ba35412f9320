/*
 * Tests parsing of GRBL text. It covers settings dumps with the setup problems and Z focus values
 * drawn from them, status reports in their various field forms, and work offsets from the $#
 * listing.
 */
package com.velnezo.core

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class GrblRulesTest {
    @Test
    fun settingsParseReportsLaserModeOff() {
        // The input mixes CRLF endings, a comment in parentheses, a bracketed message and ok, and
        // parsing must get past all of them.
        val s = GrblSettings.parse("\$0=10\r\n\$32=0 (laser mode, bool)\n\$102=800.000\n\$112=1200\n\$130=400.000\n\$131=0\n" +
            "[MSG:'\$H'|'\$X' to unlock]\nok\n")
        assertEquals("0", s.raw["32"])
        assertEquals(400.0, s.maxTravelX)
        // $131=0 is read as no Y travel, not as a zero.
        assertNull(s.maxTravelY)
        val problem = s.setupProblems.single()
        assertEquals("\$32=1", problem.fix)
        assertTrue("\$32=0" in problem.message)
        // Settings with $32=1, or no settings at all, report no problems.
        assertEquals(emptyList(), GrblSettings.parse("\$32=1").setupProblems)
        assertEquals(emptyList(), GrblSettings().setupProblems)
        // The same rows decide the Z focus controls.
        assertTrue(ZFocus.hasZ(s, ZAxisMode.AUTO) && !ZFocus.hasZ(GrblSettings(), ZAxisMode.AUTO))
        assertEquals(600.0, ZFocus.feed(s))
        // Steps of -0.1 and -0.2 add up to a relative Z jog of -0.3 mm.
        assertEquals("\$J=G91 G21 Z-0.3 F600", ZFocus.jogCommand(-0.1 - 0.2, ZFocus.feed(s)))
    }

    @Test
    fun statusReportsParseEveryField() {
        val s = GrblStatus.parse("<Hold:0|MPos:1.000,2.000,3.000|FS:500,100|Pn:XY|WCO:-1.5,2.0,0.0|SD:12.5,/sd/job.nc>")!!
        // SD:12.5 becomes the fraction 0.125, and the full Hold:0 text is kept alongside the HOLD
        // state.
        assertEquals(GrblStatus(GrblStatus.State.HOLD, "Hold:0", 1.0, 2.0, 500.0, 100.0, "XY", 0.125, -1.5, 2.0), s)
        val jog = GrblStatus.parse(" <Jog|WPos:3,4,0|F:800> ")!!
        // A lone F: field still gives the feed, and WPos without a WCO is taken as the machine
        // position.
        assertEquals(listOf(GrblStatus.State.JOG, 3.0, 4.0, 800.0), listOf(jog.state, jog.machineX, jog.machineY, jog.feed))
        // A work position is turned back into the machine position with the offset.
        val work = GrblStatus.parse("<Idle|WPos:3,4,0|FS:0,0|WCO:10,-2,0>")!!
        assertEquals(13.0 to 2.0, work.machineX to work.machineY)
        assertEquals(GrblStatus.State.SLEEP, GrblStatus.parse("<Sleep>")!!.state)
        // An unknown state name parses as UNKNOWN instead of failing.
        assertEquals(GrblStatus.State.UNKNOWN, GrblStatus.parse("<Tool|MPos:1,2,0>")!!.state)
        // Reports that lack a bracket or hold nothing give null.
        for (bad in listOf("<>", "<", ">", "Idle", "<Idle", "ok")) assertNull(GrblStatus.parse(bad), bad)
    }

    @Test
    fun workOffsetsAddG54AndG92() {
        val o = WorkOffsets.parse(listOf("[G54:5.000,-3.000,0.000]", "[G55:1,1,1]", "[G92:-5.000,0.500,0.000]", "[TLO:0.000]", "ok", "G54:9,9"))
        // G55, TLO, ok and the unbracketed line are ignored.
        assertEquals(WorkOffsets(5.0, -3.0, -5.0, 0.5), o)
        // x and y add G54 and G92: 5 + -5 = 0 and -3 + 0.5 = -2.5.
        assertEquals(0.0 to -2.5, o.x to o.y)
        // A G92 that cancels G54 still leaves an offset to clear.
        assertTrue(!WorkOffsets(5.0, 0.0, -5.0, 0.0).isZero)
        // An offset of 0.0004 counts as zero.
        assertTrue(WorkOffsets.parse(listOf("[G54:0.0004,0.000,0.000]", "[G92:0,0,0]")).isZero)
    }
}
