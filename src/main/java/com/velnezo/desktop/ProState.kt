package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.ProTrial
import java.net.HttpURLConnection
import java.net.URI
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Licensing and the free trial. Unlocks and trial grants are tokens
 *  signed with Ed25519 by the server; the app only holds the public key,
 *  so it can check an answer but never forge one. */
class ProState(private val prefs: java.util.prefs.Preferences) {
    /**
     * Paid status starts from a stored token that still verifies, or from the devPro flag in
     * developer runs.
     */
    private var unlocked by mutableStateOf(saved() != null || (DEVELOPER &&
            System.getProperty("velnezo.devPro") == "1"))

    /** The free trial: the server's latest offer and the signed grant,
     *  which is checked offline against this device. */
    var trialOffer by mutableStateOf<TrialOffer?>(null)
        private set
    var trial by mutableStateOf<ProTrial.Grant?>(savedTrial())
        private set
    private var trialSeen by mutableStateOf(prefs.getInt("trialSeen", 0))
    private var trialOffset by mutableStateOf(prefs.getInt("trialOffset", 0))

    val hasPaidPro: Boolean get() = unlocked
    val isPro: Boolean get() = unlocked || trialDaysLeft > 0

    private val trialNow get() = ProTrial.corrected(
        (System.currentTimeMillis() / 1000).toInt(), trialOffset)
    val trialState: ProTrial.State? get() = trial?.let {
        ProTrial.state(it.endsAt, trialNow, trialSeen) }
    val trialDaysLeft: Int
        get() = (trialState as? ProTrial.State.Active)?.daysLeft ?: 0
    val trialClockMovedBack: Boolean get() = trialState == ProTrial.State.ClockMovedBack
    /**
     * days * 86400 seconds, counted from the server-corrected now.
     */
    fun trialEndDate(days: Int) = dateText(trialNow + days * 86400)

    private fun savedTrial(): ProTrial.Grant? = prefs.get("trial", null)?.let(::trialGrant)

    private fun trialGrant(token: String): ProTrial.Grant? =
        signedBody(token)?.let { ProTrial.grant(String(it, Charsets.UTF_8), deviceID) }

    /** Record the latest time seen locally, then ask the server for the
     *  trial status and apply its answer. A failed request is ignored. */
    suspend fun checkTrial() {
        if (!trialOn) return
        // max keeps the mark from ever falling, so setting the local clock back never lowers the
        // value ProTrial.state compares against.
        trialSeen = max(trialSeen, trialNow)
        prefs.putInt("trialSeen", trialSeen)
        runCatching { trialPost("status", null) }.onSuccess(::applyTrial)
    }

    /** Ask the server to start a trial for this device and email. Throws
     *  with a user-ready message if no valid grant comes back. */
    suspend fun startTrial(email: String) {
        val offer = trialPost("start", email)
        if (offer.grant == null) throw Exception(
            "That trial didn\u2019t check out. Update VelneZo and try again.")
        applyTrial(offer)
        prefs.remove("trialEndShown")   // re-arm the ended-trial notice
    }

    private class TrialReply(val offer: TrialOffer, val now: Int,
        val grant: ProTrial.Grant?)

    private fun applyTrial(offer: TrialReply) {
        /**
         * The offset is the server's clock minus the local clock, in seconds, and
         * ProTrial.corrected applies it to every trial time. For example, a server now of
         * 1_000_100 against a local 1_000_000 stores 100.
         */
        trialOffset = offer.now - (System.currentTimeMillis() / 1000).toInt()
        prefs.putInt("trialOffset", trialOffset)
        /**
         * The server's time replaces the mark outright rather than through max, so a mark raised
         * by a local clock that ran ahead is brought back down.
         */
        trialSeen = offer.now
        prefs.putInt("trialSeen", trialSeen)
        trialOffer = offer.offer
        /**
         * A reply without a valid grant keeps the current one, so a status check never clears a
         * stored trial.
         */
        if (offer.grant != null) trial = offer.grant
    }

    private suspend fun trialPost(path: String, email: String?): TrialReply =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                email?.let { put("email", it) }
                put("device", deviceID)
                put("install", prefs.get("installID", ""))
                put("platform", PLATFORM)
                put("appVersion", System.getProperty("jpackage.app-version") ?: "dev")
            }.toString()
            val response = try { post("$trialAPI/$path", body) } catch (e: Exception) {
                throw Exception("Couldn\u2019t reach VelneZo. " +
                    "Check your internet connection and try again.")
            }
            // An unparseable body leaves json null, and the generic error is shown.
            val json = runCatching { Json.parseToJsonElement(response).jsonObject }.getOrNull()
            val now = json?.get("now")?.jsonPrimitive?.intOrNull
            // A reply counts only if "ok" is true and "now" is an integer.
            if (json?.get("ok")?.jsonPrimitive?.booleanOrNull != true || now == null) {
                throw Exception(json?.get("message")?.jsonPrimitive?.contentOrNull
                    ?: "Something went wrong on our side. Please try again in a minute.")
            }
            val token = json["token"]?.jsonPrimitive?.contentOrNull
            val grant = token?.let(::trialGrant)
            // The token is stored only when trialGrant accepts it, so saved state always holds a
            // verified token.
            if (grant != null) prefs.put("trial", token)
            TrialReply(
                TrialOffer(
                    offered = json["offered"]?.jsonPrimitive?.booleanOrNull ?: false,
                    days = json["days"]?.jsonPrimitive?.intOrNull ?: 7), now, grant)
        }

    /** The reminder text for a running trial, or null when none is due.
     *  The mark only advances when a reminder is returned. */
    fun takeTrialReminder(): String? {
        val t = trial ?: return null
        val daysLeft = trialDaysLeft
        if (unlocked || daysLeft == 0) return null
        // A stored 0 is the default and means no reminder has been shown yet, so it becomes null.
        val last = prefs.getInt("trialReminded", 0).takeIf { it > 0 }
        if (!ProTrial.reminderDue(daysLeft, t.days, last)) return null
        // The mark records the days left at the last reminder, so the same day never triggers a
        // second one.
        prefs.putInt("trialReminded", daysLeft)
        return ProTrial.reminder(daysLeft, dateText(t.endsAt))
    }

    /** True once after a trial has ended without a paid unlock. */
    fun takeTrialEndedNotice(): Boolean {
        if (trialState != ProTrial.State.Ended || unlocked ||
            prefs.getBoolean("trialEndShown", false)) return false
        // The flag makes the notice show only once. startTrial clears it again.
        prefs.putBoolean("trialEndShown", true)
        return true
    }

    /** A random ID for this PC, created once and stored in preferences. */
    val deviceID: String get() = prefs.get("deviceID", null) ?: run {
        // Created on first read and reused after that, so activation and trial tokens stay tied to
        // one ID.
        val fresh = UUID.randomUUID().toString().uppercase()
        prefs.put("deviceID", fresh)
        fresh
    }

    /** Re-verify a stored server-signed token. No network needed after the
     *  one-time activation. */
    fun saved(): Unlock? = prefs.get("unlock", null)?.let(::verify)

    /** Send the code and this PC's ID to the activation endpoint, which
     *  answers with a signed token. Throws with a user-ready message if the
     *  request fails or the answer can't be verified. */
    suspend fun activate(rawCode: String): Unlock = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("code", formatted(rawCode)); put("device", deviceID)
            put("platform", PLATFORM)
        }.toString()
        val response = try { post(ENDPOINT, body) } catch (e: Exception) {
            throw Exception("Couldn\u2019t reach VelneZo. " +
                "Check your internet connection and try again.")
        }
        val json = runCatching { Json.parseToJsonElement(response).jsonObject }.getOrNull()
        val token = json?.get("token")?.jsonPrimitive?.contentOrNull
        if (json?.get("ok")?.jsonPrimitive?.booleanOrNull != true || token == null) {
            throw Exception(json?.get("message")?.jsonPrimitive?.contentOrNull
                ?: "Something went wrong on our side. Please try again in a minute.")
        }
        val unlock = verify(token) ?: throw Exception(
            "That unlock didn\u2019t check out. Update VelneZo and try again.")
        prefs.put("unlock", token)
        // unlocked is Compose state, so it is written on the Main dispatcher.
        withContext(Dispatchers.Main) { unlocked = true }
        unlock
    }

    private fun post(url: String, body: String): String {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
            .apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 20_000; readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json")
            }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Error responses are read too, so a server "message" can still reach the user.
        val stream = if (connection.responseCode < 400) connection.inputStream
            else connection.errorStream
        return stream.bufferedReader().readText()
    }

    /** Check the server's Ed25519 signature over the token body and that it
     *  belongs to this device. */
    fun verify(token: String): Unlock? = runCatching {
        val signed = signedBody(token) ?: return null
        val body = Json.parseToJsonElement(String(signed, Charsets.UTF_8)).jsonObject
        // A missing field throws on !!, which runCatching turns into null. A token signed for
        // another device also yields null.
        Unlock(body["code"]!!.jsonPrimitive.content,
            body["device"]!!.jsonPrimitive.content,
            body["tier"]!!.jsonPrimitive.content)
            .takeIf { it.device == deviceID }
    }.getOrNull()

    /**
     * Bad base64 or any signature failure yields null instead of throwing.
     */
    private fun signedBody(token: String): ByteArray? = runCatching {
        val parts = token.split(".")
        // A token is two base64url parts, "body.signature"; any other shape is rejected.
        if (parts.size != 2) return null
        val data = Base64.getUrlDecoder().decode(parts[0])
        val signature = Base64.getUrlDecoder().decode(parts[1])
        val verifier = java.security.Signature.getInstance("Ed25519")
        verifier.initVerify(publicKey); verifier.update(data)
        // The body bytes are returned only when the signature matches them.
        data.takeIf { verifier.verify(signature) }
    }.getOrNull()

    data class Unlock(val code: String, val device: String, val tier: String)
    data class TrialOffer(val offered: Boolean, val days: Int)

    companion object {
        const val ENDPOINT = "https://licensing.example/api/activate"
        const val PLATFORM = "windows"
        // True when jpackage.app-path is unset, which means the app is not running from its
        // packaged launcher. Developer-only properties are honored only in that case.
        private val DEVELOPER = System.getProperty("jpackage.app-path") == null
        private val trialAPI get() =
            System.getProperty("velnezo.trialApi")?.takeIf { DEVELOPER }
                ?: "https://licensing.example/api/trial"
        /** Trials are only enabled in developer runs with this flag set. */
        private val trialOn get() = DEVELOPER &&
            System.getProperty("velnezo.trialOn") == "1"
        private const val PUBLIC_KEY_RAW = "iQI5G3qVLKrZBsKCzbnXtWHURsotSyuiF4NnSdKxFjo="

        private val publicKey: PublicKey by lazy {
            // The raw Ed25519 key, prefixed with the X.509 header that
            // java.security expects.
            val spki = byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0)
            val override = System.getProperty("velnezo.testPublicKey")
            // The test key replaces the built-in key only in developer runs.
            val value = if (DEVELOPER && override != null) override else PUBLIC_KEY_RAW
            KeyFactory.getInstance("Ed25519").generatePublic(
                X509EncodedKeySpec(spki + Base64.getDecoder().decode(value)))
        }

        /** Epoch seconds as a local date like "Monday, March 21". */
        fun dateText(time: Int): String = java.time.format.DateTimeFormatter
            .ofPattern("EEEE, MMMM d", java.util.Locale.US)
            .withZone(java.time.ZoneId.systemDefault())
            .format(java.time.Instant.ofEpochSecond(time.toLong()))

        // Keeps at most 12 letters or digits in groups of 4. For example, "ab12-cd34 ef56gh"
        // becomes "AB12-CD34-EF56", and "abc" becomes "ABC".
        fun formatted(raw: String): String = raw.uppercase()
            .filter { it.isLetterOrDigit() }.take(12)
            .chunked(4).joinToString("-")
    }
}
