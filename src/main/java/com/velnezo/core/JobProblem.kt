/*
 * Holds the reasons a job can't be burned, each subtype carrying its own finished message in
 * description for display.
 */
package com.velnezo.core

/** Structured, plain-language reasons a job can't be burned. */
sealed class JobProblem(val description: String) {
    object Empty : JobProblem("Nothing to burn — add something to an enabled layer.")
    object AllHidden : JobProblem("Nothing to burn — everything is hidden. Open the eye next to it in the Objects list.")
    class LayersOff(val names: List<String>) : JobProblem(
        if (names.size == 1) "Nothing to burn — the “${names[0]}” layer is switched off. Tick its box in Layers to burn it."
        else "Nothing to burn — the ${names.dropLast(1).joinToString(", ") { "“$it”" }} and “${names[names.size - 1]}” layers are switched off. Tick their boxes in Layers to burn them."
    )
    class OutsideWorkArea(item: String) : JobProblem("“$item” goes past the edge of the work area.")
    class ImageDecodeFailed(item: String) : JobProblem("Couldn't read the image “$item”.")
}
