/*
 * Declaration order is the tour order: each constant's ordinal fixes its place, so reordering or
 * inserting a constant changes which stops are neighbours. Each stop holds a fixed title and body,
 * and next and previous step through the stops by ordinal alone, giving null past either end. Some
 * bodies contain newlines and bullet lines, so whatever shows the text has to keep line breaks for
 * them to read as lists.
 */
package com.velnezo.desktop.ui

/**
 * The stops of the guided tour, in order, each with a title and the text
 * shown for it.
 */
enum class TourStop(val title: String, val text: String) {
    CONNECT(
        "Connect your laser",
        "Plug the laser in by USB (or join its Wi-Fi), switch it on, then click Connect. " +
            "Click Home when asked, so it finds its front-left corner.",
    ),
    MATERIAL(
        "Pick your material",
        "Choose what you're burning and VelneZo sets the power and speed for you. " +
            "Slate and anodized aluminum burn photos as a negative so they come out right.",
    ),
    /**
     * Each bullet starts after a newline, so every layer kind sits on its own line, with the
     * closing advice following the last bullet.
     */
    LAYERS(
        "Layers: how it burns",
        "Your design is split into layers, and each one has its own power and speed:\n" +
            "• Engrave fills in text and shapes.\n" +
            "• Score traces outlines (more passes cut through).\n" +
            "• Photo burns pictures dot by dot.\n" +
            "VelneZo puts everything on the right layer for you. Untick a layer to skip it. " +
            "Most of the time you just pick a material and leave these alone.",
    ),
    ADD(
        "Add something to burn",
        "Add text, a photo, art, a test card or a ready-made project. You can also drop a " +
            "photo or SVG straight onto the window.",
    ),
    CANVAS(
        "Your laser's bed",
        "This is the area your laser can reach, in millimetres, with the front-left corner " +
            "at 0. Drag things to move them and drag the corner dot to resize. Zoom and snap " +
            "are at the bottom right.",
    ),
    FIT(
        "Fit it to your material",
        "Type the size of your coaster, card or board and VelneZo scales the whole design " +
            "to fit it, with a small border.",
    ),
    INSPECTOR(
        "Fine-tune what you picked",
        "Click anything on the bed to change it here: size, text, and for photos, contrast " +
            "and style.",
    ),
    JOG(
        "Line it up on the material",
        "Move the laser over the middle of your material with these arrows, then click " +
            "Center design here so the burn lands right there.",
    ),
    FRAME(
        "Frame before you burn",
        "Frame traces the outline with the laser off, so you can see exactly where it will " +
            "burn. Nudge your material and frame again until it's right.",
    ),
    /**
     * This body refers to controls by their on-screen wording, such as Frame with a faint laser
     * line and Line up the beam…, so it stays accurate only while those labels read the same.
     */
    FAINT_FRAME(
        "See the real beam (faint line)",
        "Want to see exactly where it will burn? Click the small arrow on the Frame button " +
            "and choose Frame with a faint laser line: it traces the outline with the real " +
            "beam at very low power. Glasses on, it's the real laser.\n" +
            "• Faint line brightness: make the line easier or harder to see.\n" +
            "• Frame button uses the faint line: make it what Frame always does.\n" +
            "• Line up the beam…: burns land a few mm off from where you aim? Fix it once here.",
    ),
    /**
     * The semicolon after this last constant is required because members follow, and being last
     * means its next is null.
     */
    BURN(
        "Burn",
        "Glasses on, then click Burn. A quick checklist makes sure everything's ready. To " +
            "stop, click Stop or press the laser's red button.\n\n" +
            "Got an idea, or something not working? Help ▸ Send Feedback goes straight to us. " +
            "Have fun!",
    );

    /**
     * getOrNull turns a lookup past the end into null instead of an exception: CONNECT at ordinal
     * 0 gives MATERIAL, while BURN gives null.
     */
    val next: TourStop? get() = entries.getOrNull(ordinal + 1)
    /**
     * CONNECT looks up ordinal -1, which getOrNull maps to null, marking the tour's start.
     */
    val previous: TourStop? get() = entries.getOrNull(ordinal - 1)
}
