/*
 * Converts a Document to and from compact JSON through the kotlinx.serialization JsonElement tree,
 * with one decode and one encode function for each model type. Decoding parses the text once, then
 * document() walks layers and items, and item() descends through content, text style, polylines,
 * vector paths and points. Required keys are read with getValue and strict accessors, so a missing
 * or mistyped required key throws and no Document is returned. Optional keys go through d, i and
 * b, which return null so that a default applies. Encoding mirrors this and omits several fields
 * while they hold the value that decoding would assume when they are absent.
 */
package com.velnezo.core

import java.util.Base64
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.*

/**
 * JSON codec for [Document]: decodes a document from JSON text and encodes it back.
 *
 * On encode, optional properties are omitted while they hold their neutral value,
 * and integral numbers are written as integers (see [num]).
 */
object DocumentJson {
    // Shared by decode and encode; apart from prettyPrint it keeps the library defaults, so
    // parsing is not lenient.
    private val json = Json { prettyPrint = false }  // compact output

    // ── decode ──
    //
    // Optional keys may be absent or hold a value of the wrong type; a default
    // applies in both cases. Required keys must be present.

    private fun d(o: JsonObject, k: String): Double? = o[k]?.jsonPrimitive?.doubleOrNull
    // intOrNull also yields null for a fractional or out-of-range number, so "passes": 2.5 falls
    // back to 1; an explicit JSON null falls back as well.
    private fun i(o: JsonObject, k: String): Int? = o[k]?.jsonPrimitive?.intOrNull
    private fun b(o: JsonObject, k: String): Boolean? = o[k]?.jsonPrimitive?.booleanOrNull
    // For required text; getValue throws when the key is absent, and content returns the text of
    // any primitive, so a number is read as its digits.
    private fun s(o: JsonObject, k: String): String = o.getValue(k).jsonPrimitive.content

    // jsonObject throws when the top-level value is not an object; any exception from the nested
    // readers propagates unchanged.
    fun decode(text: String): Document = document(json.parseToJsonElement(text).jsonObject)

    // Layer and item order is kept. Because groupNames keys are uppercased before toMap, keys that
    // differ only in case collapse and the later one wins: {"ab":"x","AB":"y"} becomes {"AB":"y"}.
    // A fractional sheetCount also reads as 0.
    fun document(o: JsonObject): Document = Document(
        layers = o.getValue("layers").jsonArray.map { layer(it.jsonObject) },
        items = o.getValue("items").jsonArray.map { item(it.jsonObject) },
        // keys normalised to uppercase; non-string values are skipped
        groupNames = (o["groupNames"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.takeIf { it.isString }?.let { k.uppercase(Locale.ROOT) to it.content }
        }?.toMap() ?: emptyMap(),
        // absent reads as zero
        sheetCount = o["sheetCount"]?.jsonPrimitive?.intOrNull ?: 0,
        usesYourSettings = o["usesYourSettings"]?.jsonPrimitive?.booleanOrNull ?: false,
    )

    // id, name, mode, powerPercent and speed are required, and the two numbers throw if they are
    // not numeric. dither takes the text of any primitive, and only an absent key gives STUCKI.
    fun layer(o: JsonObject): Layer = Layer(
        id = s(o, "id").uppercase(Locale.ROOT), // ids are normalised to uppercase
        name = s(o, "name"),
        mode = LayerMode.of(s(o, "mode")),
        powerPercent = o.getValue("powerPercent").jsonPrimitive.double,
        speed = o.getValue("speed").jsonPrimitive.double,
        passes = i(o, "passes") ?: 1,
        enabled = b(o, "enabled") ?: true,
        lineInterval = d(o, "lineInterval") ?: 0.1,
        dither = o["dither"]?.jsonPrimitive?.content?.let(DitherMethod::of) ?: DitherMethod.STUCKI,
        minPowerPercent = d(o, "minPowerPercent") ?: 0.0,
        threshold = i(o, "threshold") ?: 128,
        scanAngle = d(o, "scanAngle") ?: 0.0,
        crossHatch = b(o, "crossHatch") ?: false,
        bidirectional = b(o, "bidirectional") ?: true,
        airAssist = b(o, "airAssist") ?: false,
        pauseAfter = b(o, "pauseAfter") ?: false,
        constantPower = b(o, "constantPower") ?: false,
    )

    // Every field is optional, so an empty object yields brightness 0, contrast 0, gamma 1, no
    // inversion and no sharpening.
    fun adjustments(o: JsonObject): ImageAdjustments = ImageAdjustments(
        brightness = d(o, "brightness") ?: 0.0,
        contrast = d(o, "contrast") ?: 0.0,
        gamma = d(o, "gamma") ?: 1.0,
        invert = b(o, "invert") ?: false,
        sharpen = d(o, "sharpen") ?: 0.0,
    )

    // Both keys are required, but an empty points array is accepted.
    fun polyline(o: JsonObject): Polyline = Polyline(
        points = o.getValue("points").jsonArray.map { point(it.jsonObject) },
        closed = o.getValue("closed").jsonPrimitive.boolean,
    )

    // Both coordinates are required, so a point missing x or y aborts the whole decode.
    private fun point(o: JsonObject): Point2 =
        Point2(o.getValue("x").jsonPrimitive.double, o.getValue("y").jsonPrimitive.double)

    // Handles that are absent or not objects become null, while each node's p is required.
    fun vectorPath(o: JsonObject): VectorPath = VectorPath(
        nodes = o.getValue("nodes").jsonArray.map { n ->
            val node = n.jsonObject
            VectorNode(
                p = point(node.getValue("p").jsonObject),
                hIn = (node["hIn"] as? JsonObject)?.let(::point),
                hOut = (node["hOut"] as? JsonObject)?.let(::point),
                smooth = b(node, "smooth") ?: false,
            )
        },
        closed = o.getValue("closed").jsonPrimitive.boolean,
    )

    // Keys are tested in the order shape, image, text, so an object holding both "shape" and
    // "text" decodes as a Shape. An object with none of them throws IllegalStateException listing
    // its keys.
    fun content(o: JsonObject): ItemContent = when {
        "shape" in o -> ItemContent.Shape(
            paths = o.getValue("shape").jsonObject.getValue("paths").jsonArray
                .map { polyline(it.jsonObject) },
        )
        "image" in o -> with(o.getValue("image").jsonObject) {
            // The data must be standard Base64; anything else makes the decoder throw
            // IllegalArgumentException. Adjustments are required here even though each of their
            // own fields is optional.
            ItemContent.Image(
                data = Base64.getDecoder().decode(s(this, "data")),
                adjustments = adjustments(getValue("adjustments").jsonObject),
            )
        }
        "text" in o -> with(o.getValue("text").jsonObject) {
            ItemContent.Text(text = s(this, "_0"), fontName = s(this, "fontName"))
        }
        else -> error("Unknown item content: ${o.keys}")
    }

    // groupID and shapeID are only taken from string primitives and are uppercased like ids. An
    // absent or non-object textStyle gives TextStyle(). Unlike the other optional values, side,
    // when present, must be an integer or the read throws. reversed stays null when absent, so
    // null remains distinct from false.
    fun item(o: JsonObject): JobItem = JobItem(
        id = s(o, "id").uppercase(Locale.ROOT), // ids are normalised to uppercase,
        name = s(o, "name"),
        layerID = s(o, "layerID").uppercase(Locale.ROOT), // as are the references to other ids
        content = content(o.getValue("content").jsonObject),
        x = o.getValue("x").jsonPrimitive.double,
        y = o.getValue("y").jsonPrimitive.double,
        width = o.getValue("width").jsonPrimitive.double,
        height = o.getValue("height").jsonPrimitive.double,
        rotation = d(o, "rotation") ?: 0.0,
        flipX = b(o, "flipX") ?: false,
        flipY = b(o, "flipY") ?: false,
        groupID = (o["groupID"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.uppercase(Locale.ROOT),
        hidden = b(o, "hidden") ?: false,
        textStyle = (o["textStyle"] as? JsonObject)
            ?.let { tsv ->
                TextStyle(
                    underline = b(tsv, "underline") ?: false,
                    strikethrough = b(tsv, "strikethrough") ?: false,
                    curve = d(tsv, "curve") ?: 0.0,
                    onPath = (tsv["onPath"] as? JsonObject)?.let { tp ->
                        TextPath(
                            path = polyline(tp.getValue("path").jsonObject),
                            fontSize = d(tp, "fontSize") ?: 10.0,
                            align = d(tp, "align") ?: 0.5,
                            side = tp["side"]?.jsonPrimitive?.int ?: 1,
                            shapeID = (tp["shapeID"] as? JsonPrimitive)
                                ?.takeIf { it.isString }?.content?.uppercase(Locale.ROOT),
                            reversed = b(tp, "reversed"),
                        )
                    },
                    alignment = LineAlignment.of(
                        (tsv["alignment"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content,
                    ),
                )
            } ?: TextStyle(),
        pen = (o["pen"] as? JsonObject)?.let { pp ->
            PenPath(
                points = pp.getValue("points").jsonArray.map { point(it.jsonObject) },
                closed = b(pp, "closed") ?: false,
                smooth = b(pp, "smooth") ?: true,
            )
        },
        sheet = o["sheet"]?.jsonPrimitive?.intOrNull,
        clip = (o["clip"] as? JsonArray)?.map { polyline(it.jsonObject) },
        cornerRadius = d(o, "cornerRadius"),
        nodes = (o["nodes"] as? JsonArray)?.map { vectorPath(it.jsonObject) },
    )

    // ── encode ─────────────────────────────────────────────────────────────

    /**
     * Writes an integral value below 1e15 as an integer (`1.0` becomes `1`),
     * any other value as a double.
     */
    private fun num(v: Double): JsonPrimitive =
        if (v == v.roundedHalfAwayFromZero() && abs(v) < 1e15) JsonPrimitive(v.toLong())
        else JsonPrimitive(v)

    // Builds the tree with document(doc) and prints it with the compact json instance.
    fun encode(doc: Document): String = json.encodeToString(JsonElement.serializer(), document(doc))

    fun document(doc: Document): JsonObject = buildJsonObject {
        // layers and items are always written, even when empty, because decoding requires both
        // keys.
        put("layers", buildJsonArray { for (v in doc.layers) add(layer(v)) })
        put("items", buildJsonArray { for (v in doc.items) add(item(v)) })
        // A zero or negative count is omitted and reads back as 0, so -1 does not survive a round
        // trip.
        if (doc.sheetCount > 0) put("sheetCount", doc.sheetCount)
        if (doc.usesYourSettings) put("usesYourSettings", true)
        if (doc.groupNames.isNotEmpty()) {
            // ordered by key
            put("groupNames", buildJsonObject {
                // toSortedMap uses case-sensitive String order, so "B" sorts before "a". Keys are
                // written exactly as held in the map; only decoding uppercases them.
                for ((k, v) in doc.groupNames.toSortedMap()) put(k, v)
            })
        }
    }

    // Every field except constantPower is written, in alphabetical key order. Doubles go through
    // num, so a powerPercent of 50.0 becomes 50 and a lineInterval of 0.1 stays 0.1. The id is
    // written as stored.
    fun layer(l: Layer): JsonObject = buildJsonObject {
        put("airAssist", l.airAssist)
        put("bidirectional", l.bidirectional)
        put("crossHatch", l.crossHatch)
        put("dither", l.dither.raw)
        put("enabled", l.enabled)
        put("id", l.id)
        put("lineInterval", num(l.lineInterval))
        put("minPowerPercent", num(l.minPowerPercent))
        put("mode", l.mode.raw)
        put("name", l.name)
        put("passes", l.passes)
        put("pauseAfter", l.pauseAfter)
        put("powerPercent", num(l.powerPercent))
        put("scanAngle", num(l.scanAngle))
        put("speed", num(l.speed))
        put("threshold", l.threshold)
        // omitted while off; absent reads as off
        if (l.constantPower) put("constantPower", true)
    }

    fun adjustments(a: ImageAdjustments): JsonObject = buildJsonObject {
        put("brightness", num(a.brightness))
        put("contrast", num(a.contrast))
        put("gamma", num(a.gamma))
        put("invert", a.invert)
        // omitted while zero; absent reads as zero
        if (a.sharpen != 0.0) put("sharpen", num(a.sharpen))
    }

    fun polyline(p: Polyline): JsonObject = buildJsonObject {
        put("closed", p.closed)
        put("points", buildJsonArray { for (v in p.points) add(point(v)) })
    }

    // For example, Point2(3.0, 2.5) becomes {"x":3,"y":2.5}.
    private fun point(p: Point2): JsonObject = buildJsonObject {
        put("x", num(p.x)); put("y", num(p.y))
    }

    // Null handles and a false smooth are left out, which decoding reads back as null and false.
    fun vectorPath(p: VectorPath): JsonObject = buildJsonObject {
        put("closed", p.closed)
        put("nodes", buildJsonArray {
            for (v in p.nodes) add(buildJsonObject {
                v.hIn?.let { put("hIn", point(it)) }
                v.hOut?.let { put("hOut", point(it)) }
                put("p", point(v.p))
                if (v.smooth) put("smooth", true)
            })
        })
    }

    /**
     * Encodes the item content under a single key naming its kind; image data
     * is written as Base64.
     */
    fun content(c: ItemContent): JsonObject = when (c) {
        is ItemContent.Shape -> buildJsonObject {
            put("shape", buildJsonObject {
                put("paths", buildJsonArray { for (v in c.paths) add(polyline(v)) })
            })
        }
        is ItemContent.Image -> buildJsonObject {
            put("image", buildJsonObject {
                put("adjustments", adjustments(c.adjustments))
                // The standard encoder pads its output, which the standard decoder used in
                // content(o) accepts.
                put("data", Base64.getEncoder().encodeToString(c.data))
            })
        }
        is ItemContent.Text -> buildJsonObject {
            put("text", buildJsonObject {
                // the text itself is stored under `_0`
                put("_0", c.text)
                put("fontName", c.fontName)
            })
        }
    }

    // groupID, sheet, clip, cornerRadius, nodes and pen are written only when non-null, and
    // decoding reads each absent key as null. hidden appears only when true. pen always writes
    // smooth because its decode default is true, not false.
    fun item(item: JobItem): JsonObject = buildJsonObject {
        put("content", content(item.content))
        put("flipX", item.flipX)
        put("flipY", item.flipY)
        item.groupID?.let { g -> put("groupID", g) }
        put("height", num(item.height))
        put("id", item.id)
        put("layerID", item.layerID)
        put("name", item.name)
        put("rotation", num(item.rotation))
        put("width", num(item.width))
        put("x", num(item.x))
        put("y", num(item.y))
        if (item.hidden) put("hidden", true)
        item.sheet?.let { s -> put("sheet", s) }
        item.clip?.let { c -> put("clip", buildJsonArray { for (v in c) add(polyline(v)) }) }
        item.cornerRadius?.let { r -> put("cornerRadius", num(r)) }
        item.nodes?.let { n -> put("nodes", buildJsonArray { for (v in n) add(vectorPath(v)) }) }
        item.pen?.let { pen ->
            put("pen", buildJsonObject {
                put("closed", pen.closed)
                put("points", buildJsonArray { for (v in pen.points) add(point(v)) })
                put("smooth", pen.smooth)
            })
        }
        // When isPlain is true the block is skipped and decoding falls back to TextStyle(). Inside
        // the block, false flags, a zero curve and CENTER alignment are left out.
        if (!item.textStyle.isPlain) put("textStyle", buildJsonObject {
            if (item.textStyle.underline) put("underline", true)
            if (item.textStyle.strikethrough) put("strikethrough", true)
            if (item.textStyle.curve != 0.0) put("curve", num(item.textStyle.curve))
            if (item.textStyle.alignment != LineAlignment.CENTER)
                put("alignment", item.textStyle.alignment.json)
            item.textStyle.onPath?.let { tp ->
                put("onPath", buildJsonObject {
                    put("align", num(tp.align))
                    put("fontSize", num(tp.fontSize))
                    put("path", polyline(tp.path))
                    // Written only when set, so an unset value reads back as null rather than
                    // false.
                    tp.reversed?.let { r -> put("reversed", r) }
                    tp.shapeID?.let { id -> put("shapeID", id) }
                    // side is always written, although decoding would assume 1 if it were missing.
                    put("side", tp.side)
                })
            }
        })
    }
}
