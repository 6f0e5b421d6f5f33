/*
 * Turns a task title and life area into an icon and colour, and draws Phosphor icons from stored
 * path data. A title is lowercased and tested against ordered keyword regexes to get a glyph key.
 * If none match, the area's fallback glyph is used, and if there is none, "sparkle". A glyph key
 * maps to a Phosphor icon name, which phosphor builds into a vector from PhosphorData and keeps in
 * a shared cache so later calls reuse it; PIcon then draws that vector at a given size and tint.
 */
package com.zenvolix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvolix.app.data.Item
import java.util.Locale

/** Built Phosphor vectors, keyed by "name/weight". */
private val vectorCache = HashMap<String, ImageVector>()

/** Glyph key -> Phosphor icon name. */
private val GLYPH_ICON: Map<String, String> = mapOf(
    "sparkle" to "Sparkle", "doc" to "FileText", "briefcase" to "Briefcase", "house" to "House",
    "broom" to "Broom", "laundry" to "TShirt", "cook" to "CookingPot", "cart" to "ShoppingCart",
    "parcel" to "Package", "card" to "CreditCard", "phone" to "Phone", "chat" to "ChatCircleDots",
    "meeting" to "UsersThree", "write" to "PencilSimple", "book" to "BookOpen", "laptop" to "Laptop",
    "run" to "PersonSimpleRun", "pill" to "Pill", "tooth" to "Tooth", "shower" to "Shower",
    "bed" to "Bed", "drop" to "Drop", "wrench" to "Wrench", "plant" to "Plant", "car" to "Car",
    "plane" to "Airplane", "gift" to "Gift", "heart" to "Heart", "art" to "PaintBrush",
    "paw" to "PawPrint", "id" to "IdentificationCard", "leaf" to "Leaf", "bag" to "ShoppingBag",
    "calendar" to "CalendarBlank", "trash" to "Trash", "alarm" to "Alarm", "coffee" to "Coffee",
    "sun" to "Sun", "moon" to "Moon", "users" to "Users", "star" to "Star",
)

/** Title keyword rules, checked in order; the first match picks the glyph. */
private val RULES: List<Pair<Regex, String>> = listOf(
    "passport|visa\\b|embassy|licen[cs]e|\\bid card" to "id",
    "laundry|washing|\\bfold" to "laundry",
    "\\bplants?\\b|garden" to "plant",
    "dishes|kitchen|\\bcook|dinner|lunch|breakfast|\\bmeal|recipe|sourdough|\\bbake" to "cook",
    "grocer|shopping|supermarket|\\bbuy\\b" to "cart",
    "parcel|package|\\breturn|courier|post office|amazon" to "parcel",
    "dentist|teeth|tooth" to "tooth",
    "doctor|clinic|hospital|appointment|prescription|pharmacy|\\bmeds\\b|medicine|\\bpills?\\b" to "pill",
    "\\bgym\\b|workout|exercise|\\brun\\b|running|yoga|\\bwalk|\\bswim|cycling|stretch" to "run",
    "\\bsleep|\\bbed\\b|\\bnap\\b|wind down" to "bed",
    "shower|\\bbath\\b|skincare|haircut|\\bhair\\b|get dressed" to "shower",
    "\\bcall\\b|\\bphone\\b|\\bring\\b" to "phone",
    "email|inbox|\\bmail\\b|\\breply|message|\\btext\\b|whatsapp|\\bdm\\b" to "chat",
    "meeting|standup|stand-up|\\bsync\\b|1:1|review|interview" to "meeting",
    "invoice|\\bbills?\\b|\\bpay\\b|\\bbank|\\btax|money|budget|\\bcard\\b|insurance|\\bloan|\\brent\\b|salary" to "card",
    "\\bform\\b|document|paperwork|\\badmin|application|\\brenew" to "doc",
    "pottery|\\bpaint|\\bdraw\\b|drawing|\\bart\\b|\\bcraft|music|guitar|piano|\\bsing\\b|photograph" to "art",
    "proposal|report|\\bwrite|essay|\\bdraft|outline|\\bblog" to "write",
    "study|\\blearn|course|\\bclass\\b|lecture|\\bexam|homework|assignment|\\bread\\b|\\bbook\\b" to "book",
    "\\bcode\\b|\\bbug\\b|deploy|\\bapp\\b|website|laptop|computer" to "laptop",
    "\\bclean|\\btidy|declutter|\\bdesk\\b|drawer|\\broom\\b|vacuum|\\bmop\\b|sort out|organi[sz]e" to "broom",
    "\\bfix\\b|repair|\\btap\\b|plumb|\\bleak|install|assemble" to "wrench",
    "\\bwater\\b|\\bdrink" to "drop",
    "\\bcar\\b|petrol|\\bfuel|\\bbike\\b|scooter" to "car",
    "\\btrip\\b|travel|flight|\\btrain\\b|\\bpack\\b|packing|holiday|ticket" to "plane",
    "birthday|\\bgift|present|party|celebrat" to "gift",
    "friend|\\bmum\\b|\\bmom\\b|\\bdad\\b|family|\\bvisit|catch up" to "heart",
    "\\bdog\\b|\\bcat\\b|\\bpets?\\b|\\bvet\\b" to "paw",
    "\\bplan\\b|schedule|calendar" to "calendar",
    "trash|garbage|\\bbins?\\b|recycl" to "trash",
    "coffee|\\btea\\b" to "coffee",
    "wake|alarm|out the door|morning" to "alarm",
).map { (pattern, glyph) -> Regex(pattern) to glyph }

/** Fallback glyph per life area. */
private val BY_AREA: Map<String, String> = mapOf(
    "admin" to "doc", "work" to "briefcase", "home" to "house", "health" to "leaf",
    "people" to "heart", "errands" to "bag", "creative" to "art", "learning" to "book",
    "self" to "sun",
)

/**
 * The "other" entry must stay, because areaColor reads it with getValue, which throws if the key
 * is missing.
 */
val AREA_COLOR: Map<String, Color> = mapOf(
    "admin" to Color(0xFF5F7FA6),
    "work" to Color(0xFF36537C),
    "home" to Color(0xFFC5871F),
    "health" to Color(0xFF6CA349),
    "people" to Color(0xFFA04A6C),
    "errands" to Color(0xFF47A19E),
    "creative" to Color(0xFFD45D8C),
    "learning" to Color(0xFF5891C8),
    "self" to Color(0xFF5FA375),
    "other" to Color(0xFF94949A),
)

/**
 * Builds (and caches) a Phosphor icon. Falls back to the regular weight, then to
 * the filled Sparkle when the icon is unknown.
 */
fun phosphor(name: String, weight: W = W.REGULAR): ImageVector {
    // The cache key joins the icon name and the weight's key, so each weight of one icon is built
    // and stored separately.
    val key = "$name/${weight.key}"
    // The block runs only on a cache miss. Its result is stored under the requested key even when
    // a fallback was used, so an unknown weight keeps returning the same fallback vector without
    // another lookup.
    return vectorCache.getOrPut(key) {
        // Lookup order is the requested weight, then the regular weight of the same icon, then the
        // filled Sparkle; the final !! throws if "Sparkle/fill" is absent from PhosphorData.paths.
        val paths = PhosphorData.paths[key]
            ?: PhosphorData.paths["$name/regular"]
            ?: PhosphorData.paths["Sparkle/fill"]!!
        // Path coordinates are in a 256 by 256 space, scaled to a 24dp default size; PIcon's size
        // modifier sets the size actually drawn.
        val builder = ImageVector.Builder(
            name = key, defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 256f, viewportHeight = 256f,
        )
        // Each stored path string becomes its own path. The black fill only marks shape, since
        // Icon recolours it with its tint when drawing.
        for (d in paths) {
            builder.addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                fill = SolidColor(Color.Black),
            )
        }
        builder.build()
    }
}

/** A Phosphor icon sized to [size] and tinted with [tint]. */
@Composable
fun PIcon(
    name: String,
    weight: W = W.REGULAR,
    size: Dp = 20.dp,
    tint: Color = Mo.c.ink,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // The size is appended after the caller's modifier, so it applies on top of whatever the
    // caller passed.
    Icon(
        imageVector = phosphor(name, weight),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/** Picks a glyph from the title's keywords, else from the area, else "sparkle". */
fun glyphFor(title: String, area: String?): String {
    // Lowercasing with Locale.ROOT makes matching case-insensitive against the all-lowercase
    // patterns without device-locale casing rules.
    val padded = " " + title.lowercase(Locale.ROOT) + " "
    // The first matching rule wins, so order decides overlaps: " call dentist " matches the tooth
    // rule on "dentist" before the phone rule on "call" is reached, giving "tooth".
    for ((regex, glyph) in RULES) {
        if (regex.containsMatchIn(padded)) return glyph
    }
    // A null area, or an area with no entry such as "other", ends at "sparkle".
    return area?.let { BY_AREA[it] } ?: "sparkle"
}

/** The item's own icon when it is a known glyph, otherwise a guessed one. */
fun itemGlyph(i: Item): String =
    i.icon?.takeIf { GLYPH_ICON.containsKey(it) } ?: glyphFor(i.title, i.area)

/**
 * A null area and an area missing from the map both end up with the "other" grey.
 */
fun areaColor(area: String?): Color =
    AREA_COLOR[area ?: "other"] ?: AREA_COLOR.getValue("other")

/**
 * Converts a glyph key into a Phosphor icon name for phosphor or PIcon; an unknown key gives
 * "Sparkle", which phosphor can always build.
 */
fun glyphIcon(glyph: String): String = GLYPH_ICON[glyph] ?: "Sparkle"
