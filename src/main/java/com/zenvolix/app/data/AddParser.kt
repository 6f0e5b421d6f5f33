/*
 * Turns typed text into titled items with optional steps and saves them. parse walks the non-blank
 * lines once: bullets attach to the latest item, heading-like lines open a new item, and plain
 * lines after a heading, before any bullet, become its steps. saveAsTyped puts every result in the
 * "next" lane and stores them all in one addItems call.
 */
package com.zenvolix.app.data

/** Typed Add → structured items. */
object AddParser {
    data class Parsed(val title: String, val steps: List<String>)

    private val BULLET = Regex("""^(?:[*\-•·–]|\d+[.)])\s+(.*)$""")
    private val TRAILING = Regex("[.:\\s]+$")
    private val SPACES = Regex("\\s+")
    private val END_PUNCT = Regex("[.!?]$")

    fun parse(text: String): List<Parsed> {
        val lines = text.split(Regex("\n+")).map { it.trim() }.filter { it.isNotEmpty() }
        val groups = mutableListOf<Pair<String, MutableList<String>>>()
        var headingSeen = false
        var bulletSeen = false
        lines.forEachIndexed { i, line ->
            val bullet = bulletOf(line)
            // A bullet that comes before any item exists falls through to the later branches and
            // becomes an item titled with its own text.
            if (bullet != null && groups.isNotEmpty()) {
                groups.last().second.add(clean(bullet)); bulletSeen = true
            } else if (isHeading(lines, i)) {
                groups.add(clean(line) to mutableListOf()); bulletSeen = false; headingSeen = true
            } else if (headingSeen && !bulletSeen && groups.isNotEmpty()) {
                groups.last().second.add(clean(bullet ?: line))
            } else {
                groups.add(clean(bullet ?: line) to mutableListOf()); headingSeen = false
            }
        }
        /**
         * Output is capped at 30 items of 12 steps each, and anything beyond that is dropped
         * without notice.
         */
        return groups.take(30).map { Parsed(it.first, it.second.take(12)) }
    }

    private fun bulletOf(line: String): String? = BULLET.find(line)?.groupValues?.get(1)
    /**
     * Strips trailing dots, colons and whitespace, so "Groceries:" becomes "Groceries", then cuts
     * the result to 200 characters.
     */
    private fun clean(s: String) = s.replace(TRAILING, "").take(200)

    private fun words(s: String) = s.split(SPACES).size
    private fun isHeading(lines: List<String>, i: Int): Boolean {
        val line = lines[i]; val next = lines.getOrNull(i + 1)
        if (bulletOf(line) != null || next == null) return false
        if (line.endsWith(":")) return true
        if (words(line) > 5 || END_PUNCT.containsMatchIn(line)) return false
        // A short line without end punctuation is a heading only if the next line is a bullet, a
        // sentence, or more than two words longer. For example, "Trip" (1 word) followed by "pack
        // bags and tickets" (4 words) qualifies.
        return bulletOf(next) != null || END_PUNCT.containsMatchIn(next) || words(next) > words(line) + 2
    }

    /**
     * Typed Add → several structured items (a title line + its bullets becomes one item with steps).
     * `source` defaults to 'text'.
     */
    fun saveAsTyped(store: MiseStore, text: String, source: String = "text"): List<Item> {
        val items = parse(text).map { p ->
            NewItem(
                title = p.title,
                lane = "next",
                source = source,
                steps = p.steps.takeIf { it.isNotEmpty() }?.map { s -> jsonObjectOf("id" to Time.uid(), "title" to s, "done" to false) },
            )
        }
        return store.addItems(items)
    }
}
