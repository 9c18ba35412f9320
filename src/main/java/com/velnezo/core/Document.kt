package com.velnezo.core

/**
 * The whole project: the layer palette in [layers], the canvas [items], and
 * user labels for item groups.
 */
data class Document(
    val layers: List<Layer> = defaultLayers(),
    val items: List<JobItem> = emptyList(),
    /** User labels keyed by the group designator (e.g. "A") — see [groupName]. */
    val groupNames: Map<String, String> = emptyMap(),
    /** Number of sheets in the open project. 0 = not yet known. */
    val sheetCount: Int = 0,
    /** Whether the project uses the user's own layer settings. */
    val usesYourSettings: Boolean = false,
) {
    /** The user label for a group, or null when unnamed. Group letters are
     *  case-insensitive, matching [withGroupName] and [prunedGroupNames]. */
    fun groupName(g: String): String? = groupNames[g.uppercase()]

    /** Set (or clear, when blank) a group's label, trimmed and case-folded like
     *  the letter it's keyed by. Blank also drops any previously stored name. */
    fun withGroupName(g: String, name: String?): Document {
        // Null and whitespace-only names both become empty here, so either one clears the label.
        val trimmed = name?.trim().orEmpty()
        // Keys are stored uppercased, so "a" and "A" share one entry.
        val next = if (trimmed.isEmpty()) groupNames - g.uppercase()
        else groupNames + (g.uppercase() to trimmed)
        return copy(groupNames = next)
    }

    /** Drop group labels for groups that no longer have any item on the canvas.
     *  Returns this unchanged when nothing is orphaned. */
    fun prunedGroupNames(): Document {
        // Items with no group add nothing. Ids are uppercased to match how [withGroupName] stores
        // keys.
        val live = items.mapNotNull { it.groupID?.uppercase() }.toSet()
        // When nothing is orphaned, the same instance comes back and no copy is made.
        if (groupNames.keys.all { it in live }) return this
        return copy(groupNames = groupNames.filterKeys { it in live })
    }

    /** Copy of this document without hidden items. */
    val burnable: Document get() = copy(items = items.filter { !it.hidden })

    /**
     * Ids match case-insensitively. If two layers share an id, the first in list order wins.
     */
    fun layer(id: String): Layer? = layers.firstOrNull { it.id.equals(id, ignoreCase = true) }

    /** Union of enabled-layer items' bounds, or null when there are none. */
    val burnBounds: Rect?
        get() = items
            .filter { layer(it.layerID)?.enabled == true }
            .map { it.bounds }
            .fold<Rect, Rect?>(null) { acc, r -> acc?.union(r) ?: r }

    companion object {
        /** Default layer stack for a new project. */
        fun defaultLayers(): List<Layer> = listOf(
            Layer(name = "Engrave", mode = LayerMode.FILL, powerPercent = 60.0, speed = 3000.0),
            Layer(name = "Cut / score", mode = LayerMode.LINE, powerPercent = 80.0, speed = 1500.0),
            Layer(name = "Photo", mode = LayerMode.IMAGE, powerPercent = 60.0, speed = 3000.0),
        )
    }
}
