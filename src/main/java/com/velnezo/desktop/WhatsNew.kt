/*
 * Holds a fixed table of release notes, keyed by version string, and two ways of picking from it.
 * `latest` returns the notes of one release: the highest version that is not newer than the
 * running one. `pending` returns the notes of every release after the last version recorded as
 * seen, up to the running one, and records the running version under the Preferences key
 * "whatsNewSeen". `pending` reads and writes that shared key on every call where the current
 * version is known, so a second call for the same version finds nothing new and returns null.
 * `latest` orders versions only through `Updates.compareVersions`, whose negative, zero or
 * positive result is used as a comparator. `pending` also returns its notes in the order the table
 * lists them.
 */
package com.velnezo.desktop

import java.util.prefs.Preferences

/**
 * The "what's new" notes shown once after the app updates, plus the selection
 * logic that decides what to show.
 */
object WhatsNew {
    /** Newest first. Add an entry per release. */
    val entries: List<Pair<String, List<String>>> = listOf(
        "1.0.31" to listOf(
            "Free project files from engraver-app.example/free open set up for your own laser: pick your material and every layer takes its power and speed, with score lines kept light so they don't cut through.",
        ),
        "1.0.30" to listOf(
            "Lasers with a motorised Z (like a CNC with a laser head) get Z up and down buttons to focus from VelneZo.",
            "Double-click a saved design (.laserjob) to open it in VelneZo, in the copy that's already open.",
            "Fixed: the small labels on the test card could go missing or burn stray marks. Small text now goes to the laser as far fewer moves.",
            "Fixed: framing on Slow over Wi-Fi could stop with \"the laser didn't answer M5\".",
        ),
        "1.0.29" to listOf(
            "New lasers, each with its maker's own starting settings: SainSmart Genmitsu Jinsoku LE-1620, Creality Falcon 2 22W, BlazeX M3 Pro, Laser Tree 80W (10W optical), AlgoLaser DIY Kit (5, 10 and 20W), and the ACMER P1 S Pro with the 20W module.",
            "Starting settings never ask for more speed than your laser can do: on a slower machine the power comes down with the speed, so it burns the way the maker meant.",
            "USB burns no longer stall when a reply from the laser goes missing.",
        ),
        "1.0.28" to listOf(
            "Connect: lasers that restart when the USB cable connects (newer Atomstacks like the Swift) are given time to start up, and a laser that only answers status checks now connects too.",
            "Fixed: Update now didn't start the new version. It now shows Windows' \"make changes\" prompt and installs.",
        ),
        "1.0.27" to listOf(
            "Connect: newer Atomstacks (Swift, Atelier, Kraft and P1) talk at a faster USB speed, and VelneZo now tries it when a laser doesn't answer.",
            "New for photos: Crop (free, square or a set shape like 5:7), Mask to shape (a photo shows and burns only inside a circle, heart or text), Gamma and Sharpen in Adjust, and two new styles, Ordered and Halftone.",
            "Text with more than one line can line up Left, Centre or Right.",
            "Trace shows how long it's been running at the bottom of the bed, with Cancel, and you can keep working while it runs.",
            "Fixed: in Edit points, Corner only lights up when it would change something.",
        ),
        "1.0.26" to listOf(
            "New: Stencil. Select text and click Stencil: the middles of letters like O, A, B and 8 get bridges so they stay put when you cut it out. Set the bridge width and how many.",
            "Fixed: Fast, Normal and Fine under each layer stay on one line.",
        ),
        "1.0.25" to listOf(
            "New: the Design button in the toolbar. A tool strip and a bar above the bed show the tools for whatever you're doing, and with Design off the bar pops up over the bed for whatever you select.",
            "New: eight handles to resize from any corner or side, and rotate from just outside a corner (hold Shift for 15° steps).",
            "New: Edit points works on real curve points. Pick points or lines, drag to move or bend them, add, delete, make corners or smooth curves, break, join and close shapes, with the same keys as LightBurn.",
            "One Open for everything: open a saved design, an SVG or a photo from File › Open, the Add menu, the start screen or by dropping it on the window. Opening a design when the bed already has something on it asks whether to open it instead or add it.",
            "New: File › Export SVG and Export Selection as SVG, at real size with one group per layer (Pro).",
            "Frame menu: Framing speed, Fast, Regular or Slow, so a faint framing line is easier to follow.",
            "Laser menu: you can switch off the \"Burn Badger!\" call at the end of a burn.",
            "Trace works on light art on a see-through background.",
        ),
        "1.0.24" to listOf(
            "New: the Artilume U1 is recognised when you connect, with the settings from its manual for your laser module.",
            "New: both kinds of Artilume A4 and K4: the 22W models, and the ones that take the T1's 3W, 7W, 12W and 1W IR modules.",
            "New: Longer RAY5, RAY5 20W, 40W and mini, with Longer's own settings. Pick yours in Laser › My Laser.",
            "Material test grid: a Custom box sets one exact lines per inch for every square.",
        ),
        "1.0.23" to listOf(
            "New: Atomstack and ACMER lasers. Pick your model once (Laser › My Laser, or the banner when you connect) and every material starts from its manufacturer settings: 23 Atomstack models and 9 ACMER models, including the ones sold with several laser modules. VelneZo suggests the models whose bed matches your laser (“Looks like yours”).",
            "New: the Artilume A4 and K4 and the ACMER S2 are recognised when you connect, with their bed size and their manufacturer settings for your laser module.",
            "New: Add › Puzzle turns your design or your material into a jigsaw, 4 to 100 pieces, on the Cut layer. Pieces are never smaller than 15 mm.",
            "New: the Shape menu. Weld, Subtract, Intersect, Break apart and Simplify, and Edit points works on any plain shape.",
            "New: the T1's 1W infrared module. Pick \"1W IR\" as your laser and you get Artilume's infrared settings (metal, plastics, faux leather), plus a reminder to wear 1064 nm glasses before the first burn.",
            "The Score layer is now called \"Cut / score\", because it does both. New layers start at settings that suit your laser module.",
            "Material test grid: a Photo (shading) grid that burns a white-to-black strip in every square, one Detail setting for every square, and cut grids whose numbers stay readable.",
            "Detail has a Custom button to type an exact lines per inch. Presets remember their Detail, and Save as my preset shows it.",
            "Rectangles can have rounded corners, Add a box around it puts a frame around a design, and Fit to material can draw the material's outline on the Guide layer.",
            "\"Nothing to burn\" now says why: which layers are switched off, or that everything is hidden.",
            "Fixed: Frame could get stuck on Stop, and Home could report done too early. Projects like the Dice now load with your laser's own cut settings, without picking the material again.",
            "Fast engraving on big lasers burns evenly to the ends of each line: the run-up now matches how quickly your laser speeds up.",
            "Frame traces where the beam will burn, using your Line up the beam setting. Each laser remembers its own module wattage.",
            "The pen draws gentle curves when two clicks are close together, and SVG files with many colours share four shade layers instead of one layer each.",
            "The Photo (shading) test grid burns on the free version, like the other grids, and so do the free designs from engraver-app.example/free.",
            "Windows: closing VelneZo with unsaved changes now asks whether to save first.",
            "New: to make VelneZo work with more lasers, it sends us which laser you connect (its model and settings) and whether it connects and burns. Never your name, designs or photos. Turn it off in the Laser menu: Share Anonymous Laser Info.",
        ),
        "1.0.22" to listOf(
            "New: Add a Guide layer from the + next to Layers. Lines on it stay on the bed to line things up, and never burn.",
            "Fixed: when zoomed in, dragging on empty space moved the view instead of drawing a selection box. It always draws the box now; move the view with the middle mouse button, the scroll wheel or two-finger scroll.",
            "Fixed: text you resized after putting it on a line went back to its old size when you put it on a line again (or took it off). It keeps the size you made it now.",
            "Text on a line now stays on the line: it's grouped with the line when you put it on, resizing makes the letters bigger or smaller along the curve (no more stretched, garbled letters), it follows the line when you move, resize or reshape it, and Above / Below / Start / End never send it off the bed.",
            "Drawn lines work like LightBurn now: click a line to get its resize corner and scale the whole line; double-click it (or Edit points) to reshape it point by point, and Esc when done. The corner can't grab the last point any more.",
            "New: SVG files import by colour, like LightBurn. Filled shapes go on Engrave, outlines on your cut layer, and each extra colour gets its own layer (\"Engrave grey\", \"Cut blue\") so you can set it separately. White backgrounds are left out, and the whole file arrives as one group named after it.",
            "Fixed: copies of text on a line (Pack the pieces, Make grid, Duplicate) all piled onto the first line. Each copy's text now rides on its own copy of the line, and a copy that's turned keeps its text the right way round on the outside of the curve.",
            "Windows: fixed an error box when zooming in with the zoom buttons, and the zoomed-in bed no longer draws over the toolbar.",
            "Thin and flat lines are easier to click: a click a few pixels off a line (like the top of a curve) still selects it.",
            "Every layer has its own colour now, so you can always tell which layer an object is on (a second Photo layer used to share the first one's purple). Engrave stays orange, Score blue and Photo purple.",
        ),
        "1.0.21" to listOf(
            "Snap has sizes now: right-click the snap button (bottom right of the bed) and pick 0.5, 1, 5 or 10 mm, or ⅛, ¼ or ½ inch. The button shows the size it's on.",
            "Snapping lines things up: when you drag or resize, the edge lands on the grid, so pieces sit exactly 5 mm (or ¼ in) apart. Hold Alt to drag freely.",
        ),
        "1.0.20" to listOf(
            "Name your groups: select a group and type its name at the top, or right-click it in the Objects list and choose Rename. Copies keep the name, numbered (Bolt keychain 2, 3…).",
            "A group's panel now starts with the group itself, then its Copies: Duplicate, Make grid, Fill the bed and Pack copies by shape, right under it.",
            "Make grid and Fill the bed work on a whole group or several objects now, copying them as one block.",
            "The pack button says Pack copies by shape when one piece is selected (an object or a group), and Pack the pieces when several are.",
        ),
        "1.0.19" to listOf(
            "New: Pack the pieces. VelneZo fits your pieces as close together as their real shapes allow, turning them where it helps, so you use less material. Groups, and a design with its cut line, stay together. Find it under Whole design, or when several objects are selected.",
            "New: Pack copies by shape. Select one design (or one group) and fill your material or the whole bed with as many copies as fit, tucked into each other by shape. Ctrl+Z undoes it.",
            "Resize a group or several objects at once by dragging the corner handle.",
            "Dragging the corner handle follows Keep proportions: switch it off to stretch a piece to any shape.",
            "New material: Black cast acrylic, tested on the T1 (17% at 6000 mm/min with the 7 W). It marks light, like slate.",
            "What's New and update boxes scroll on small screens, so the button at the bottom is always reachable.",
        ),
        "1.0.18" to listOf(
            "New: Size box. Type an exact width or height in inches or mm, for one object, several, or a group. Keep proportions keeps its shape.",
            "Fit to material can fit just what's selected, so fitting a second piece doesn't shrink the first.",
            "Rename any object: right-click it in the Objects list, or type in its Name box. Text is named after its words now, not just \"Text\".",
            "Right-click one of several selected objects to Group, Ungroup, Duplicate or Delete them together.",
            "Windows: a darker, tidier look (title bar, menus and right-click menus match the app), Make it laser-ready for photos, Line up the beam, and Return now finishes a pen line instead of opening the Add menu.",
            "New: Add cut line can also cut the see-through holes inside a design (tick the box under Cut outline), for frames and cut-out ornaments.",
            "New text styles: Bold and Italic (the font's own), Underline, Strikethrough, and Outline for hollow letters.",
            "New: Burn as Fill, Outline, Cut or Guide on any text or shape. VelneZo picks or adds the right layer. A Guide stays on the bed to line things up and never burns.",
            "New: Curve text. Slide to arch words like a rainbow, curve them like a smile, or wrap them round a full circle.",
            "New: Put text on shape. Select text and a shape (a circle, a line, art, anything) and the text follows it, outside, on or inside.",
            "New: Draw with the pen (Add menu). Click to place points and the line curves smoothly through them; click the first point to close a shape.",
            "New: Edit points. Select a line you drew and its points appear: drag one to reshape it, double-click the line to add one, or double-click a point to remove it. Text on the line follows.",
            "Each layer has its own colour now, so two line layers (Score and Outline, say) never look alike.",
        ),
        "1.0.17" to listOf(
            "New: Remove background for photos (Pro). One click cuts the subject out so only it burns; click again to bring the background back. The first time, it downloads its AI file (47 MB); your pictures never leave your computer.",
            "New: pick any font installed on your computer for text, each shown in its own style.",
            "New: Weld letters into one outline, for cutting out words in one piece.",
            "Text keeps its shape when you change the words or the font.",
            "Fixed: Add cut line on a design with no Cut layer went onto the Engrave layer and burned solid. VelneZo now adds a Cut layer for it.",
            "Fixed: an outline or other shape on a Photo layer now burns as a line at the photo's settings. It was filled in solid, burning over the picture.",
            "While a burn runs, a note under the progress bar reminds you that changes apply to your next burn.",
        ),
        "1.0.16" to listOf(
            "New: an eye on every object in the Objects list. Close it to hide that object; hidden objects don't show on the bed and don't burn.",
            "Fixed: Add cut line around design now follows your design at the distance you set (it could sit several mm away on pictures with empty space around them). Trace into shapes is fixed the same way.",
        ),
        "1.0.15" to listOf(
            "New projects: a press-fit pyramid, a mini castle (2 sheets) and dice for 1/8 in basswood, all tested on a 7W T1 (Projects).",
            "Basswood (was Plywood): cuts 1/8 in at 100%, 700 mm/min, 4 passes, tested on real wood.",
            "Safer burns: a click that only brings VelneZo to the front, or wakes the screen, no longer starts, stops or pauses a burn.",
            "Your computer and screen stay awake while a burn runs.",
            "Number boxes save as you type, so Burn always uses the number you see.",
            "Each burn lists its layers' power, speed and passes in the log before it starts.",
            "New under each layer's More…: Constant power (M3), best for cutting.",
        ),
        "1.0.14" to listOf(
            "Fixed: a layer at the same power as the layer before it could run with the laser off. This hit the VelneZo test card and test grids too.",
            "New free project: dice. Six pieces that lock into a cube, made for the 2 mm sample square that came with your laser (Projects › Dice).",
            "Fit to material tries your piece both ways round, so a tall design fills a tall bed even if you type the sizes the other way.",
            "Number boxes: select a number and type over it. It no longer jumps to the limit while you're still typing.",
            "Groups show in the Objects list: click a group to select all of it, or the arrow to see what's inside.",
            "Tested cut setting for 2 mm plywood: 100% at 700 mm/min, 2 passes.",
        ),
        "1.0.13" to listOf(
            "Small fixes: your own presets are listed first in the Material menu.",
        ),
        "1.0.12" to listOf(
            "Test grids: the power and speed numbers now burn solid, so you can read them (and see them on camera).",
        ),
        "1.0.11" to listOf(
            "VelneZo now updates itself. Help › Check for Updates, and it checks every day on its own.",
            "Select several objects: Shift- or Ctrl-click, or drag a box around them. Move them together, line them up, space them evenly, or group them (Ctrl+G).",
            "Save as my preset: keep your own power and speed for a material, under Material in the sidebar (Pro).",
            "New tested presets: cork coasters and kraft paper gift bags.",
            "Laser menu › Safety checklist before every burn turns the checklist back on if you skipped it.",
            "Laser not on the list? Laser menu › Add My Laser checks it and adds it for everyone.",
        ),
    )

    /** The newest notes for a release no newer than [current] (any release when [current] is null). */
    fun latest(current: String?): List<String> {
        // Keeps only releases that compare at or below `current`, so notes for a version newer
        // than the running build are never chosen. A null `current` skips the comparison and keeps
        // every entry. For example, with current "1.0.25" the releases from 1.0.25 down to 1.0.11
        // stay in. A running version that compares below every entry leaves the list empty.
        val visible = entries.filter { current == null || Updates.compareVersions(it.first, current) <= 0 }
        // `maxWithOrNull` picks the highest remaining version through the comparator, so the
        // result does not depend on where an entry sits in `entries`. With current "1.0.30" it
        // yields that release's four notes. If the filter left nothing, the call gives null and
        // the elvis falls back to the head of `entries`, which is the newest release by the
        // table's newest-first convention. So even a version older than every entry gets some
        // notes rather than an empty list.
        return visible.maxWithOrNull { a, b -> Updates.compareVersions(a.first, b.first) }?.second ?: entries.first().second
    }

    /**
     * What to show once after an update: the notes of every release after the last one seen,
     * up to [current]. Returns null on a first install with nothing seen yet, so a new
     * install doesn't get a "what's new".
     */
    fun pending(prefs: Preferences, current: String?, firstInstall: Boolean): List<String>? {
        // Returning before any Preferences access means a missing version leaves the stored
        // "whatsNewSeen" value untouched. A later call with a real version then still compares
        // against the last version actually recorded.
        if (current == null) return null
        // The previous marker must be read before the next line overwrites it. Otherwise `seen`
        // would always equal `current`, and the range below would always come out empty.
        val seen = prefs.get("whatsNewSeen", null)
        // The marker is written before the first-install check and before anything is selected.
        // Every call with a known version therefore records that version, even when it returns
        // null or shows nothing. This write is what makes the notes appear only once per version.
        // The next call sees `seen` equal to `current` and selects no releases. After a downgrade,
        // `seen` compares above `current`, so the range is also empty.
        prefs.put("whatsNewSeen", current)
        // Both conditions are needed to skip. If `firstInstall` is true but a marker already
        // exists, the code goes on and shows the releases after that marker. If `firstInstall` is
        // false and there is no marker, `seen` is treated as "0" below. In that case every release
        // up to `current` is shown: with current "1.0.31", that means the notes of all 21 releases
        // from 1.0.11 to 1.0.31.
        if (firstInstall && seen == null) return null

        // Selects releases strictly after `seen` and at or before `current`, then joins their
        // notes into one list. The notes keep the table's order, so the newest release's lines
        // come first. For example, with seen "1.0.28" and current "1.0.30", the range holds 1.0.30
        // (four notes) and 1.0.29 (three notes), giving seven lines in total. A missing marker
        // uses "0" as the lower bound, which this code relies on `compareVersions` ranking below
        // every listed version.
        val items = entries
            .filter { Updates.compareVersions(it.first, seen ?: "0") > 0 && Updates.compareVersions(it.first, current) <= 0 }
            .flatMap { it.second }
        // An empty selection becomes null, so callers get one "nothing to show" signal for every
        // case: no known version, a fresh first install, an unchanged version, a downgrade, or a
        // version gap with no table entries. A non-null result is therefore always non-empty.
        return items.ifEmpty { null }
    }
}
