package com.velnezo.desktop

import com.velnezo.core.Document
import com.velnezo.core.GrblConnection
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.core.Rect
import com.velnezo.core.StarterProjects
import com.velnezo.core.TestCard
import com.velnezo.desktop.platform.AwtImaging
import java.util.Base64
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AppState(
    private val scope: CoroutineScope,
    private val prefs: Preferences,
    private val laserCheck: LaserCheck,
    private val pro: ProState,
) {
    /** The machine the driver is talking to, once connected. */
    internal var connection: GrblConnection? = null

    /** Add a layer of [mode], numbered after the existing layers of that mode and seeded from the
     *  machine's starting settings, then from the chosen material's preset if there is one. */
    fun addLayer(mode: LayerMode) {
        // The map covers LINE, FILL and IMAGE. Any other mode would throw here.
        val base = mapOf(LayerMode.LINE to "Cut", LayerMode.FILL to "Engrave", LayerMode.IMAGE to "Photo")[mode]!!
        // Numbering counts existing layers of this mode, so after deleting a layer a name can
        // repeat.
        val n = document.layers.count { it.mode == mode } + 1
        val (startPower, startSpeed) = profile.startingSettings(mode)
        var layer = Layer(name = "$base $n", mode = mode, power = startPower, speed = startSpeed)
        // A material preset overrides the machine's starting power and speed.
        material?.let { name -> preset(name, mode)?.let { layer = layer.applying(it) } }
        document = document.copy(layers = document.layers + layer)
    }

    /** Remove a layer (never the last one). Its items move to another layer of the same mode, or
     *  else to any remaining layer. */
    fun deleteLayer(id: String) {
        // At least one layer is always kept, so moved items always have somewhere to go.
        if (document.layers.size <= 1) return
        val layer = document.layer(id) ?: return
        val fallback = document.layers.firstOrNull { it.id != id && it.mode == layer.mode }
            ?: document.layers.first { it.id != id }
        document = Document(
            document.layers.filter { it.id != id },
            document.items.map { if (it.layerID == id) it.copy(layerID = fallback.id) else it },
        )
    }

    /** Replace the document with the test card, tuned to [requested] (or the current material). */
    fun insertTestCard(requested: String? = null) {
        // The material is stored first so that the presets below use the requested one.
        if (requested != null) storeMaterial(requested)
        val mat = material

        fun preset(mode: LayerMode): Pair<Double, Double>? =
            mat?.let { this.preset(it, mode) }?.let { it.power to it.speed }

        // If the artwork fails, the document is left untouched.
        val mascot = runCatching { Svg.import(Resources.mascotSvg).paths }.getOrElse {
            lastError = "Couldn't load the test card artwork."
            return
        }
        val fill = preset(LayerMode.FILL)
        val photo = preset(LayerMode.IMAGE)
        // Only light-marking materials get the detailed picture. With no material, there is no
        // picture.
        val light = mat?.let { isLightMarking(it) } ?: false
        val picture = if (light) Resources.detailedMascot else null
        val (sw, sh) = TestCard.size(mascot, AwtImaging, picture)
        // Centres the card on the bed, clamped at 0. A 120 mm card on a 100 mm bed starts at x =
        // 0, not -10.
        val x = Math.max(0.0, (profile.workWidth - sw) / 2)
        val y = Math.max(0.0, (profile.workHeight - sh) / 2)
        document = TestCard.document(
            mascot,
            fill?.first ?: 70.0,
            fill?.second ?: 2500.0,
            photo?.first ?: 60.0,
            photo?.second ?: 3000.0,
            x, y, AwtImaging, picture, light,
        )
        selection = null
        val forMaterial = mat?.let { " for $it" } ?: ""
        log(
            "Pyrocraft test card" + forMaterial + " (" + sw.toInt() + "×" + sh.toInt() +
                " mm). Fit it to your material if you like, frame, burn.",
        )
    }

    /** Read the connected laser's firmware and settings for the laser check. */
    fun readLaserForCheck() {
        val conn = connection ?: return
        if (isBusy) return
        val c = laserCheck
        c.reading = true
        c.readError = null
        scope.launch {
            try {
                c.settings = conn.readSettings()
            } catch (e: Throwable) {
                c.readError = "Couldn't read the laser's settings."
            } finally {
                // The reading flag is cleared whether the read succeeds or fails.
                c.reading = false
            }
        }
    }

    /** Put the check card on the bed, preferring basswood, and note the strip length to expect. */
    fun loadCheckCard() {
        insertTestCard(
            materialNames.firstOrNull { it.contains("basswood", ignoreCase = true) } ?: materialNames.firstOrNull(),
        )
        runCatching { Svg.import(Resources.mascotSvg).paths }.getOrNull()?.let { mascot ->
            laserCheck.expectedStrip = Math.round((TestCard.size(mascot, AwtImaging).second - 16) * 10) / 10.0
        }
        laserCheck.cardLoaded = true
        showMyLaser = false
        log(
            "The test card is on the bed. Put a scrap of basswood under it, Frame, then Burn. " +
                "Afterwards open Laser ▸ My Laser to finish adding your laser.",
        )
    }

    /** Send the filled-in laser check: machine, measurements, contact and optional photo. */
    fun sendLaserCheck() {
        val c = laserCheck
        if (!c.canSend) return
        c.sending = true
        c.sendError = null
        // The contact details are saved before sending, so they persist even if the send fails.
        prefs.put("testerName", c.name)
        prefs.put("testerEmail", c.email)
        val laser = c.brand + " " + c.model.trim()
        val body = buildJsonObject {
            put("platform", JsonPrimitive("windows"))
            // This falls back to "dev" when the packaged app-version property is absent.
            put("appVersion", JsonPrimitive(System.getProperty("jpackage.app-version") ?: "dev"))
            put("device", JsonPrimitive(pro.deviceID))
            put("connection", JsonPrimitive(if (connection?.isNetwork == true) "wifi" else "usb"))
            put("firmware", JsonPrimitive(c.firmware))
            put("settings", jsonOf(c.settings))
            put("laser", buildJsonObject {
                put("brand", JsonPrimitive(c.brand))
                put("model", JsonPrimitive(c.model.trim()))
                // A trailing "W" is dropped in any case, so "10w" reads as 10.
                put("watts", jsonNum(LaserCheck.mm(c.watts.replace("W", "", ignoreCase = true))))
                put("rotary", JsonPrimitive(c.rotary))
                put("notes", JsonPrimitive(c.notes))
                put("detectedAs", JsonPrimitive(profile.displayName))
            })
            put("measured", buildJsonObject {
                put("ladder", jsonNum(LaserCheck.mm(c.ladder)))
                put("strip", jsonNum(LaserCheck.mm(c.strip)))
                put("expectedLadder", JsonPrimitive(66.0))
                put("expectedStrip", jsonNum(c.expectedStrip))
            })
            put("burnedCard", JsonPrimitive(c.burnedCard))
            put("contact", buildJsonObject {
                put("name", JsonPrimitive(c.name))
                put("email", JsonPrimitive(c.email))
                put("credit", JsonPrimitive(c.credit))
            })
            c.photo?.let {
                put("photo", JsonPrimitive("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it)))
            }
        }
        scope.launch {
            try {
                submitLaserCheck(body)
                // The log is only reached when the submission did not throw.
                log("Thanks! The check for your $laser was sent.")
            } catch (e: Throwable) {
                c.sendError = "Couldn't send the laser check."
            } finally {
                c.sending = false
            }
        }
    }

    fun openAddMyLaser() {
        laserCheck.adding = true
        showMyLaser = true
        // Settings are only read when connected and not already read.
        if (isConnected && laserCheck.settings.isEmpty()) readLaserForCheck()
    }

    /** Load a starter project centred on the bed, with its material chosen. */
    fun insertProject(project: StarterProjects.Project) {
        // A Pro project stops here unless requirePro allows it.
        if (project.pro && !requirePro(project.name + " is part of Pyrocraft Pro.")) return
        var doc = project.document(profile, if (project.needsPicture) Resources.detailedMascot else null)
        val box = doc.items.map { it.bounds }.fold(Rect.NULL) { a, r -> a.union(r) }
        // If there are no items, the union stays Rect.NULL, so there is nothing to centre.
        if (!box.isNull) {
            // This shift moves the union box to the bed centre. On a 400 mm bed, a box 100 wide at
            // minX 20 gets dx = 150 - 20 = 130.
            val dx = (profile.workWidth - box.width) / 2 - box.minX
            val dy = (profile.workHeight - box.height) / 2 - box.minY
            doc = doc.copy(items = doc.items.map { it.copy(x = it.x + dx, y = it.y + dy) })
        }
        document = doc
        storeMaterial(project.material)
        selection = null
        log(
            project.name + ": " + project.howTo +
                (if (project.fixedSize) " Keep it at this size so the pieces fit." else ""),
        )
    }
}
