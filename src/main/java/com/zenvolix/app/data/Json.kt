/*
 * Parses raw text into JSON objects, reads typed values out of them without throwing, and turns
 * plain Kotlin values back into JSON. Readers return null, or an empty list, whenever a key is
 * missing or holds a value of the wrong kind. Writers never change an object in place: `with`,
 * `plus` and `jsonObjectOf` each build a new object from a copy, and `toJson` does the value
 * conversion for all three.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.floor

/** A single shared Json for parsing and writing. */
val MoJson = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }

/**
 * Returns null both for text that fails to parse and for valid JSON that is not an object, such as
 * "[1]".
 */
fun parseObject(raw: String): JsonObject? =
    runCatching { MoJson.parseToJsonElement(raw) as? JsonObject }.getOrNull()

// ── typed accessors into a JsonObject ──
fun JsonObject.prim(k: String): JsonPrimitive? = this[k]?.takeIf { it !is JsonNull && it is JsonPrimitive } as? JsonPrimitive
/**
 * Only quoted JSON strings count here, so a stored 5 gives null rather than "5".
 */
fun JsonObject.str(k: String): String? = prim(k)?.takeIf { it.isString }?.content
/**
 * Quoted values are rejected even if they read as numbers, so "\"5\"" gives null while 5 gives
 * 5.0.
 */
fun JsonObject.num(k: String): Double? = prim(k)?.takeIf { !it.isString }?.doubleOrNull
fun JsonObject.long(k: String): Long? = num(k)?.toLong()
fun JsonObject.int(k: String): Int? = num(k)?.toInt()
/**
 * Only unquoted true or false succeed, so the string "true" gives null.
 */
fun JsonObject.bool(k: String): Boolean? = prim(k)?.takeIf { !it.isString }?.booleanOrNull
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray
fun JsonObject.objects(k: String): List<JsonObject> = arr(k)?.mapNotNull { it as? JsonObject } ?: emptyList()
/**
 * True only for a nonzero number: a missing key, null, a string, 0, or even the literal true all
 * give false.
 */
fun JsonObject.has(k: String): Boolean = (num(k) ?: 0.0) != 0.0

/** Build a JSON number, dropping ".0" for whole values. */
fun jnum(d: Double): JsonPrimitive {
    // The 9e15 bound keeps toLong exact, since it lies below 2^53. For example, 3.0 is written as
    // 3, while 2.5 and NaN stay doubles.
    val isWhole = !d.isNaN() && !d.isInfinite() && d == floor(d) && abs(d) < 9e15
    return JsonPrimitive(if (isWhole) d.toLong() else d)
}

/** Convert an arbitrary Kotlin value into a JsonElement. */
fun toJson(v: Any?): JsonElement = when (v) {
    // Int and Long are matched before the general Number branch, so they keep their exact integer
    // form. Map entries with null values are dropped and their keys are converted with toString,
    // and any other type becomes its toString text.
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Int -> JsonPrimitive(v)
    is Long -> JsonPrimitive(v)
    is Double -> jnum(v)
    is Float -> jnum(v.toDouble())
    is Number -> jnum(v.toDouble())
    is Map<*, *> -> JsonObject(v.mapNotNull { (k, vv) ->
        if (vv == null) null else k.toString() to toJson(vv)
    }.toMap())
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** Copy with keys added or overwritten; null values remove the key. */
fun JsonObject.with(p: Map<String, Any?>): JsonObject {
    // LinkedHashMap keeps the original key order, and the receiver itself is left unchanged.
    val m = LinkedHashMap<String, JsonElement>(this)
    for ((k, v) in p) {
        if (v == null) m.remove(k) else m[k] = toJson(v)
    }
    return JsonObject(m)
}

fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = with(pairs.toMap())

/**
 * On duplicate keys, the right-hand object's value wins.
 */
operator fun JsonObject.plus(other: JsonObject): JsonObject =
    LinkedHashMap<String, JsonElement>(this).apply { putAll(other) }.let { JsonObject(it) }

/**
 * Because this builds through `with`, pairs with null values are simply left out.
 */
fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(emptyMap()).with(*pairs)
