/*
 * Holds the observable state behind reporting a laser to the service, and the network calls that
 * feed it. The known-laser list and brands come from a GET of api/lasers. They are cached as raw
 * JSON in Preferences and re-applied at construction, with built-in defaults as fallback. The form
 * fields gate send, which posts a report and, on success, prepends it to the sent list and clears
 * the form. checkSent then polls each open report's status, turning a first approval into a
 * thank-you message and, for non-Pro users, a Pro activation.
 */
package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.velnezo.core.MachineProfile
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.prefs.Preferences
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jetbrains.skia.Image

/* ─────────────────────────────────────────────────────────────────────────
 *  Requests to the service at [LaserCheck.base].
 * ───────────────────────────────────────────────────────────────────────── */

/**
 * State for reporting a laser: the known lasers list, the report form, and the reports
 * already sent together with their review status.
 */
class LaserCheck(private val prefs: Preferences) {

    data class KnownLaser(val slug: String, val brand: String, val model: String, val bedWidth: Double?, val bedHeight: Double?) {
        /**
         * Joins brand and model with one space, e.g. brand "Artilume" and model "T1" give
         * "Artilume T1".
         */
        val name get() = "$brand $model"

        /** As a machine profile: the list's name and bed size, the rest as for a generic GRBL laser. */
        val profile get() = MachineProfile.genericGRBL.let { g ->
            g.copy(id = slug, displayName = name, workWidth = bedWidth ?: g.workWidth, workHeight = bedHeight ?: g.workHeight)
        }
    }

    /**
     * Starts from the built-in list and brands; applyList replaces both from the cached copy in
     * init or a fresh download in refreshList.
     */
    var known by mutableStateOf(BUILT_IN)
    var brands by mutableStateOf(DEFAULT_BRANDS)
    var reward by mutableStateOf<String?>(null)

    /**
     * Read from Preferences at construction and changed only through chooseMyLaser, which writes
     * it back so the choice survives restarts.
     */
    var myLaser by mutableStateOf(prefs.get("myLaser", null)); private set
    fun chooseMyLaser(slug: String) { myLaser = slug; prefs.put("myLaser", slug) }
    var adding by mutableStateOf(false)

    var firmware by mutableStateOf("")
    var settings by mutableStateOf<Map<String, String>>(emptyMap())
    var reading by mutableStateOf(false)
    var readError by mutableStateOf<String?>(null)

    var brand by mutableStateOf("")
    var model by mutableStateOf("")
    var watts by mutableStateOf("")
    var rotary by mutableStateOf("")
    var notes by mutableStateOf("")
    var cardLoaded by mutableStateOf(false)
    var burnedCard by mutableStateOf(false)

    var ladder by mutableStateOf("")
    var strip by mutableStateOf("")
    var expectedStrip by mutableStateOf<Double?>(null)
    var photo by mutableStateOf<ByteArray?>(null)
    var photoPreview by mutableStateOf<ImageBitmap?>(null)

    /**
     * Tester name and email start from Preferences, and startOver leaves them alone, so they carry
     * over between reports.
     */
    var name by mutableStateOf(prefs.get("testerName", ""))
    var email by mutableStateOf(prefs.get("testerEmail", ""))
    var credit by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var sendError by mutableStateOf<String?>(null)

    /**
     * Newest first, at most ten entries; within this class only saveSent replaces it, keeping
     * memory and Preferences in step.
     */
    var sent by mutableStateOf<List<Sent>>(loadSent()); internal set
    var thankYou by mutableStateOf<String?>(null)

    data class Sent(val id: String, val key: String, val laser: String, val photoCode: String?, val status: String, val code: String? = null, val note: String? = null,
                    val thanked: Boolean = false)

    init {
        // A missing or unparsable cached list is ignored, leaving the built-in defaults in place.
        prefs.get("knownLasers", null)?.let { runCatching { applyList(Json.parseToJsonElement(it).jsonObject) } }
    }

    private fun applyList(o: JsonObject) {
        // Entries without a slug are dropped; a missing brand or model becomes an empty string,
        // and a missing bed size stays null so the profile falls back to the generic size.
        val list = o["lasers"]?.jsonArray?.mapNotNull {
            val l = it.jsonObject
            val slug = l.str("slug") ?: return@mapNotNull null
            KnownLaser(slug, (l.str("brand") ?: ""), (l.str("model") ?: ""), l.num("bedWidth"), l.num("bedHeight"))
        } ?: emptyList()
        // An empty or absent lasers array falls back to BUILT_IN.
        known = list.ifEmpty { BUILT_IN }
        // An absent or empty brands array falls back to DEFAULT_BRANDS, and either way the entry
        // "Atomstack" is removed.
        brands = (o["brands"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.takeIf { it.isNotEmpty() } ?: DEFAULT_BRANDS)
            .filter { it != "Atomstack" }
        // A reply without reward clears any earlier value to null.
        reward = o.str("reward")
    }

    /**
     * Requires settings read from the laser, a brand, a non-blank model and the burned-card
     * confirmation, and is false while a send is in flight.
     */
    val canSend get() = settings.isNotEmpty() && brand.isNotEmpty() && model.isNotBlank() && burnedCard && !sending

    /**
     * Clears the form and readings for a new report; tester name, email, myLaser and the sent list
     * are not touched.
     */
    fun startOver() {
        firmware = ""; settings = emptyMap(); readError = null
        brand = ""; model = ""; watts = ""; rotary = ""; notes = ""
        cardLoaded = false; burnedCard = false; ladder = ""; strip = ""
        photo = null; photoPreview = null; credit = false; sendError = null
    }

    /**
     * Uses the first firmware line starting with "[VER:"; without one it falls back to the first
     * 60 characters of the raw text.
     */
    val firmwareLine get() = firmware.lines().firstOrNull { it.startsWith("[VER:") } ?: firmware.take(60)

    /** Owner chose a photo: shrink it, then show a preview. */
    fun choosePhoto(file: File) {
        // A null result means the file couldn't be read or encoded; the earlier photo and preview
        // are then kept and only the error is set.
        val jpeg = shrunkJPEG(file)
        if (jpeg == null) { sendError = "That photo couldn\u2019t be opened. Try a JPG or PNG."; return }
        photo = jpeg
        // If the preview can't be decoded, the shrunk photo is still kept and only the preview is
        // null.
        photoPreview = runCatching { Image.makeFromEncoded(jpeg).toComposeImageBitmap() }.getOrNull()
        sendError = null
    }

    suspend fun refreshList() {
        // Any network or parse failure returns quietly, keeping the current list.
        val o = runCatching { get("api/lasers") }.getOrNull() ?: return
        applyList(o)
        // Cached only under 8192 characters, the largest value Preferences accepts; a longer reply
        // is used this session but not stored.
        o.toString().takeIf { it.length < 8192 }?.let { prefs.put("knownLasers", it) }
    }

    suspend fun send(body: JsonObject, laser: String) {
        // Throws on network or parse failure, and below when the reply lacks ok=true, id or key,
        // so the caller must catch to show the message.
        val r = post("api/tester/report", body, 60000)
        val id = r.str("id"); val key = r.str("key")
        if (r["ok"]?.jsonPrimitive?.booleanOrNull == true && id != null && key != null) {
            // With a photo in the body the entry is stored as waiting with no photo code; without
            // one it is stored as needs_photo with the reply's photoCode.
            val photoSent = body["photo"] != null
            saveSent(listOf(Sent(id, key, laser,
                if (photoSent) null else r.str("photoCode"),
                if (photoSent) "waiting" else "needs_photo")) + sent)
            // Runs only after a confirmed save, so a failed send keeps the form for another try.
            adding = false; startOver()
        } else throw Exception(r.str("message") ?: "Something went wrong on our side. Please try again in a minute.")
    }

    suspend fun checkSent(pro: ProState) {
        // Updates go into a copy indexed like sent, so index i still matches the entry being
        // checked.
        var updated = sent
        sent.forEachIndexed { i, s ->
            if (s.status == "declined" || (s.status == "approved" && s.thanked)) return@forEachIndexed
            // A failed request or a reply without status leaves that entry unchanged until the
            // next check.
            val r = runCatching { post("api/tester/status", buildJsonObject { put("id", s.id); put("key", s.key) }, 15000) }.getOrNull() ?: return@forEachIndexed
            val status = r.str("status") ?: return@forEachIndexed
            // The reply's photoCode, code and note replace the stored ones, with null when absent.
            var cur = s.copy(status = status, photoCode = r.str("photoCode"), code = r.str("code"), note = r.str("note"))
            // Setting thanked means the message and activation happen on the first approval seen;
            // if several reports are approved in one pass, the last message wins.
            if (status == "approved" && !s.thanked) {
                cur = cur.copy(thanked = true)
                val code = cur.code
                thankYou = if (code == null) "Your ${s.laser} is now on VelneZo\u2019s list. Thank you for helping everyone who owns one!" else {
                    val pretty = ProState.formatted(code)
                    // Only a non-Pro user gets the code activated here; an activation failure is
                    // caught and its message shown so the code can be entered by hand.
                    if (!pro.isPro) {
                        val unlock = runCatching { pro.activate(code) }
                        val unlockError = unlock.exceptionOrNull()
                        if (unlockError == null) {
                            "Your ${s.laser} is on VelneZo\u2019s list, and VelneZo Pro is now unlocked for life. Thank you! Your code $pretty also works on 2 more of your devices (Windows, Mac, iPhone, iPad, Android)."
                        } else {
                            "Your ${s.laser} is on VelneZo\u2019s list, and you\u2019ve earned Pro free for life! Your code is $pretty. It didn\u2019t unlock by itself (${unlockError.message}), so click Get Pro and enter it."
                        }
                    } else {
                        "Your ${s.laser} is on VelneZo\u2019s list. Thank you! Here\u2019s your free lifetime Pro code for your other devices: $pretty. It works on up to 3 devices: Windows, Mac, iPhone, iPad and Android."
                    }
                }
                // Reloads the known lasers after an approval; refreshList swallows its own
                // failures, so the loop carries on.
                refreshList()
            }
            val list = updated.toMutableList(); list[i] = cur; updated = list
        }
        // Written once after the loop, so all status changes and thanked flags are stored
        // together.
        saveSent(updated)
    }

    private fun saveSent(list: List<Sent>) {
        // Keeps the first ten, which are the newest because send prepends.
        val newList = list.take(10)
        sent = newList
        val arr = buildJsonArray {
            newList.forEach { s ->
                add(buildJsonObject {
                    put("id", s.id); put("key", s.key); put("laser", s.laser)
                    put("photoCode", s.photoCode); put("status", s.status)
                    put("code", s.code); put("note", s.note); put("thanked", s.thanked)
                })
            }
        }.toString()
        // Same 8192-character limit as the cached list; if it is exceeded, memory holds the new
        // list but Preferences keeps the old one.
        arr.takeIf { it.length < 8192 }?.let { prefs.put("laserChecks", it) }
    }

    /**
     * Any parse failure, including an entry without id or key, yields an empty list; a missing
     * status reads as waiting and a missing thanked flag as false.
     */
    private fun loadSent(): List<Sent> = runCatching {
        Json.parseToJsonElement(prefs.get("laserChecks", "[]")).jsonArray.map {
            val o = it.jsonObject
            Sent(o.str("id")!!, o.str("key")!!, o.str("laser") ?: "",
                o.str("photoCode"), o.str("status") ?: "waiting", o.str("code"), o.str("note"),
                o["thanked"]?.jsonPrimitive?.booleanOrNull ?: false)
        }
    }.getOrElse { emptyList() }

    private suspend fun get(path: String): JsonObject =
        withContext(Dispatchers.IO) { getRequest(path) }

    private suspend fun post(path: String, body: JsonObject, timeout: Int): JsonObject =
        withContext(Dispatchers.IO) { postRequest(path, body, timeout) }

    /** GET `path` on the service and parse the reply as a JSON object. */
    private suspend fun getRequest(path: String): JsonObject = withContext(Dispatchers.IO) {
        // Fixed 15-second timeouts; an error status or a non-object reply throws to the caller.
        val c = (URI("${LaserCheck.base}/$path").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000; useCaches = false
        }
        val text = c.inputStream.bufferedReader().readText()
        Json.parseToJsonElement(text).jsonObject
    }

    /** POSTs `body` to the service; HTTP error replies are read from the error stream.
     *  Failures surface as user-readable messages (the underlying exception is never shown). */
    private suspend fun postRequest(path: String, body: JsonObject, timeout: Int): JsonObject = withContext(Dispatchers.IO) {
        val text = try {
            val c = (URI("${LaserCheck.base}/$path").toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                // The caller picks the timeout: 60000 ms for a report, 15000 ms for a status
                // check.
                connectTimeout = timeout; readTimeout = timeout
                setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            // A status of 400 or above is read from the error stream, so the service's JSON error
            // body is still parsed and returned.
            val s = if (c.responseCode < 400) c.inputStream else c.errorStream
            s!!.bufferedReader().readText()
        } catch (_: Exception) {
            // Present a user-readable message instead of the underlying exception.
            throw Exception("Couldn’t reach Etchworks. If you’re on the laser’s Wi-Fi, switch to your normal Wi-Fi (or plug the laser in by USB) and try again.")
        }
        // A reply that parses but isn't a JSON object, or doesn't parse at all, gets a generic
        // message.
        runCatching { Json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw Exception("Something went wrong on our side. Please try again in a minute.") }
    }

    companion object {
        /**
         * Read on each access, so the velnezo.apiBase system property overrides the default
         * address.
         */
        val base get() = System.getProperty("velnezo.apiBase") ?: "https://service.example"

        /**
         * Parses a typed length, e.g. "12,5 mm" becomes 12.5; anything still not numeric gives
         * null.
         */
        fun mm(s: String) = s.replace(",", ".").replace("mm", "").trim().toDoubleOrNull()

        val DEFAULT_BRANDS = listOf("Artilume", "Sculpfun", "Ortur", "Creality", "AlgoLaser", "SainSmart", "Two Trees", "Longer", "Comgrow", "Toocaa", "Tyvok", "WeCreat", "NEJE", "Acmer", "Other")
        val BUILT_IN = listOf(KnownLaser("artilume-t1", "Artilume", "T1", 150.0, 200.0))
        const val EXPECTED_LADDER = 66.0

        /** Shrinks the photo so its long edge is at most 1600px and re-encodes it as JPEG. */
        fun shrunkJPEG(file: File): ByteArray? = runCatching {
            // ImageIO returns null for formats it can't read, and this return makes shrunkJPEG
            // return null.
            val original = ImageIO.read(file) ?: return null
            // Never enlarges: a 4000×3000 photo gives scale 0.4 and 1600×1200, while 800×600 gives
            // min(1, 2.0) = 1 and keeps its size.
            val scale = minOf(1.0, 1600.0 / maxOf(original.width, original.height))
            // At least one pixel per side, so a very thin image can't round to zero.
            val w = maxOf(1, (original.width * scale).toInt())
            val h = maxOf(1, (original.height * scale).toInt())
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // The RGB target has no alpha, so the white fill becomes the background of any
            // transparent areas.
            g.color = Color.WHITE; g.fillRect(0, 0, w, h)
            g.drawImage(original, 0, 0, w, h, null); g.dispose()
            val buffer = ByteArrayOutputStream()
            // The writer is set up by hand because quality 0.82 needs explicit compression mode,
            // which ImageIO.write doesn't expose.
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam
            param.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = 0.82f
            ImageIO.createImageOutputStream(buffer).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(out, null, null), param)
            }
            writer.dispose()
            buffer.toByteArray()
        }.getOrNull()
    }
}

// ---- minimal JSON helpers ---------------------------------------------------
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
/**
 * Quoted numbers count too: "150" and 150 both give 150.0, while JsonNull and absent keys give
 * null.
 */
private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
/**
 * Maps null to an explicit JSON null so the field is sent rather than dropped.
 */
fun jsonNum(v: Double?): JsonElement = if (v != null) JsonPrimitive(v) else JsonNull
// jsonOf turns a Map<String,String> into a JsonObject of string values.
fun jsonOf(map: Map<String, String>): JsonObject = JsonObject(map.mapValues { JsonPrimitive(it.value) })
