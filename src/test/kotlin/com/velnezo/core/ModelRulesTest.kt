/*
 * Checks the core model's rules with small worked cases: rectangle union and containment, how an
 * item's rotation and flips map points and bounds, how open arcs are fitted, how material presets
 * are capped or rescaled, how line pitches are labelled, and how machine profiles read controller
 * settings and pick their laser module's presets. Each test builds plain values and compares exact
 * results, using near only where trigonometry leaves rounding error.
 */
package com.velnezo.core

import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ModelRulesTest {
    /**
     * Compares both coordinates within 1e-9, enough to absorb sine and cosine error after a
     * rotation and its inverse.
     */
    private fun near(a: Point2, b: Point2) = assertTrue(abs(a.x - b.x) < 1e-9 && abs(a.y - b.y) < 1e-9, "$a != $b")

    @Test
    fun rectsAndItemTransforms() {
        // Union takes the outer edges: x runs from 0 to 1 + 2 = 3, and y likewise, so (0,0,3,3).
        assertEquals(Rect(0.0, 0.0, 3.0, 3.0), Rect(0.0, 0.0, 2.0, 2.0).union(Rect(1.0, 1.0, 2.0, 2.0)))
        // NULL is absorbed by union, yet the next line shows it is contained by nothing, not even
        // itself.
        assertEquals(Rect(1.0, 1.0, 2.0, 2.0), Rect.NULL.union(Rect(1.0, 1.0, 2.0, 2.0)))
        assertTrue(!Rect.NULL.contains(Rect.NULL) && Rect(0.0, 0.0, 4.0, 4.0).contains(Rect(1.0, 1.0, 3.0, 3.0)))

        val item = JobItem(name = "I", layerID = "L", content = ItemContent.Shape(emptyList()), x = 0.0, y = 0.0, width = 10.0, height = 20.0)
        val turned = item.copy(rotation = 90.0)
        // Turning the 10 by 20 item 90 degrees about its centre (5,10) gives a 20 by 10 box around
        // the same centre, so x = 5 - 10 = -5 and y = 10 - 5 = 5; rounding to nine places hides
        // the residue of cos 90°.
        assertEquals(Rect(-5.0, 5.0, 20.0, 10.0), turned.bounds.let { Rect(it.x.roundedToPlaces(9), it.y.roundedToPlaces(9), it.width.roundedToPlaces(9), it.height.roundedToPlaces(9)) })
        // The centre stays put; the point 5 above it, offset (0,5), turns to offset (-5,0), so
        // rotation runs counter-clockwise with y up.
        near(Point2(5.0, 10.0), turned.transform(Point2(5.0, 10.0)))
        near(Point2(0.0, 10.0), turned.transform(Point2(5.0, 15.0)))
        // flipX mirrors about the centre line x = 5, sending x 0 to 10.
        near(Point2(10.0, 10.0), item.copy(flipX = true).transform(Point2(0.0, 10.0)))
        // -720 is two full turns, so it counts as untransformed; a flip alone does count.
        assertTrue(!item.copy(rotation = -720.0).isTransformed && item.copy(flipY = true).isTransformed)
        val odd = item.copy(x = 3.0, y = -2.0, rotation = 33.0, flipX = true, flipY = true)
        // untransform must undo transform for any point, even with an offset, an odd angle and
        // both flips.
        for (p in listOf(Point2(1.0, 2.0), Point2(-7.5, 40.0))) near(p, odd.untransform(odd.transform(p)))
        // A clip stored in unit space lands on the transformed item and comes back the same.
        val clip = listOf(Polyline(listOf(Point2(0.0, 0.0), Point2(1.0, 0.0), Point2(0.5, 1.0)), true))
        val onBed = odd.copy(clip = clip).clipOnBed!!
        // Unit point (0.5, 1) scales into the item's frame first, 3 + 0.5·10 = 8 and -2 + 1·20 =
        // 18, and only then takes the rotation and flips.
        near(odd.transform(Point2(8.0, 18.0)), onBed[0].points[2])
        odd.unitClip(onBed)[0].points.zip(clip[0].points).forEach { (a, b) -> near(b, a) }
    }

    @Test
    fun anOpenArcIsFittedWithItsOwnEndTangents() {
        // The upper half of a circle, left to right: it leaves its start going up.
        val arc = Polyline((0..30).map { i -> Math.PI - Math.PI * i / 30 }.map { Point2(Math.cos(it), Math.sin(it)) }, false)
        // The arc starts at (-1,0) and climbs, so the first node's outgoing handle must point
        // almost straight up: a rise more than ten times its sideways drift.
        val start = VectorFit.path(arc).nodes.first()
        val out = start.hOut!!
        assertTrue(out.y - start.p.y > 10 * abs(out.x - start.p.x), "start handle $out")
    }

    @Test
    fun presetsCapAndScaleHoldingTheEnergy() {
        val p = MaterialPreset("Basswood", LayerMode.FILL, powerPercent = 80.0, speed = 6000.0, verified = true)
        // capped keeps power over speed fixed: 80/6000 = 40/3000, so capping at 3000 halves both.
        assertEquals(p.copy(powerPercent = 40.0, speed = 3000.0), p.capped(3000.0))
        // A cap of zero, or one above the current speed, returns the very same instance.
        assertSame(p, p.capped(0.0))
        assertSame(p, p.capped(9000.0))
        // Scaling 1% by 1000/6000 would give about 0.17%; power is held at 1%.
        assertEquals(1.0, p.copy(powerPercent = 1.0).capped(1000.0).powerPercent)

        val forty = MaterialPreset("Slate", LayerMode.IMAGE, powerPercent = 50.0, speed = 1000.0, verified = true)
        // With 40 and 20 as the first two arguments, power stays 50% and speed halves, keeping
        // 40·50/1000 equal to 20·50/500; the result is no longer verified.
        assertEquals(forty.copy(powerPercent = 50.0, speed = 500.0, verified = false), forty.scaled(40.0, 20.0, 6000.0))
        // Too little power: held at 10% and the speed raised for the same energy.
        val weak = forty.copy(powerPercent = 5.0).scaled(10.0, 20.0, 6000.0)
        // 10·5/1000 = 0.05; held at 10% power, the same ratio at 20 needs speed 20·10/0.05 = 4000.
        assertEquals(10.0 to 4000.0, weak.powerPercent to weak.speed)
        assertEquals(100.0, forty.scaled(10.0, 5.0, 60.0).speed)
        // Equal first and second arguments return the same instance.
        assertSame(forty, forty.scaled(10.0, 10.0, 6000.0))
        val layer = Layer(name = "L", mode = LayerMode.FILL, powerPercent = 1.0, speed = 1.0, lineInterval = 0.2)
        // The preset's lineInterval, left at its default, keeps the layer's 0.2; an explicit 0.1
        // replaces it along with power and speed.
        assertEquals(0.2, layer.applying(forty).lineInterval)
        assertEquals(listOf(50.0, 1000.0, 0.1), layer.applying(forty.copy(lineInterval = 0.1)).let { listOf(it.powerPercent, it.speed, it.lineInterval) })
    }

    @Test
    fun detailLabelsNameKnownPitchesOrLinesPerInch() {
        // A pitch within a small tolerance of a known detail gets its name: 0.1000001 still reads
        // Normal.
        assertEquals("Normal", Layer.Detail.label(0.1000001))
        assertEquals("Fine", Layer.Detail.label(0.07))
        // Other pitches show lines per inch, 25.4 / 0.05 = 508; zero still gives a finite 2540.
        assertEquals("508 lines/inch", Layer.Detail.label(0.05))
        assertEquals("2540 lines/inch", Layer.Detail.label(0.0))
        fun detail(i: Double) = Layer(name = "L", mode = LayerMode.IMAGE, powerPercent = 1.0, speed = 1.0, lineInterval = i).detail
        // detail puts any pitch in a bucket: 0.02 is FINE, 0.11 NORMAL and 0.5 FAST.
        assertEquals(listOf(Layer.Detail.FINE, Layer.Detail.NORMAL, Layer.Detail.FAST), listOf(0.02, 0.11, 0.5).map(::detail))
    }

    @Test
    fun machineProfilesFollowTheControllerAndTheLaserModule() {
        // $130 and $131 give the bed 300 by 200 and $30 the spindle maximum 255; of the rates 5000
        // and 4000 the smaller is kept, likewise the smaller acceleration, 800 of 800 and 1000;
        // $22=0 turns homing off.
        val s = GrblSettings.parse("\$22=0\n\$30=255\n\$110=5000\n\$111=4000.000\n\$120=800\n\$121=1000\n\$130=300\n\$131=200")
        val applied = MachineProfile.genericGRBL.applying(s)
        assertEquals(listOf(300.0, 200.0, 255.0, 4000.0, 800.0), listOf(applied.workWidth, applied.workHeight, applied.maxSpindle, applied.maxFeed, applied.acceleration))
        assertTrue(!applied.supportsHoming)
        // Non-positive values, $30=0 and $131=-1, leave the profile unchanged.
        assertEquals(MachineProfile.genericGRBL, MachineProfile.genericGRBL.applying(GrblSettings.parse("\$30=0\n\$131=-1")))

        val t1 = MachineProfile.artilumeT1
        val ten = t1.withLaser(10.0)
        assertEquals(10.0, ten.laserWatts)
        val acrylic = ten.materials.single { it.material == "Black cast acrylic" && it.mode == LayerMode.LINE }
        // The 10 W table cuts black cast acrylic at 100%, speed 300, in three passes.
        assertEquals(listOf(100.0, 300.0, 3.0), listOf(acrylic.powerPercent, acrylic.speed, acrylic.passes.toDouble()))
        val basswood = ten.materials.single { it.material == "Basswood" && it.mode == LayerMode.FILL }
        assertEquals(9000.0, basswood.speed)
        // 25.4/254 is a 0.1 mm pitch, 254 lines per inch.
        assertEquals(25.4 / 254, basswood.lineInterval)
        // A module with no table of its own gets the nearest diode's presets, converted and unverified.
        val seven = t1.withLaser(7.0).materials
        assertTrue(seven.isNotEmpty() && seven.none { it.verified } && seven.none { it.material == "Stainless steel" })
        // Stainless steel appears in the 1 W table, yet the converted 7 W presets above leave it
        // out.
        assertTrue(t1.withLaser(1.0).materials.any { it.material == "Stainless steel" })
        // Choices come in this order, 5.5, 10, 1, and a 1 W module is labelled as infrared.
        assertEquals(listOf(5.5, 10.0, 1.0), MachineProfile.laserWattsChoices(t1.id))
        assertEquals(listOf("10W", "5.5W", "1W IR"), listOf(10.0, 5.5, 1.0).map(MachineProfile::moduleLabel))

        // match reads the machine name at the end of the VER line; an empty name matches no
        // profile.
        assertEquals(t1.id, MachineProfile.match("[VER:1.1h.20190825:ARTILUME-T1]\n[OPT:V,15,128]")?.id)
        assertNull(MachineProfile.match("[VER:1.1h.20190825:]\n[OPT:V,15,128]"))
        // looksLike matches by bed size: 203 by 148 picks only t1.
        assertEquals(listOf(t1.id), MachineProfile.looksLike(203.0, 148.0).map { it.id })
        // For LINE on the 10 W module the starting power and speed are 56% and 1500.
        assertEquals(56.0 to 1500.0, ten.startingSettings(LayerMode.LINE))
    }
}
