package com.zenvolix.app.sync

/** Every thrown message is remapped to plain, actionable English before any UI shows it.
 * Friendly matchers run first; the denylist (permission denied / 42501 / jwt / "http
 * method" / "headers:") is the safety net for any raw text that slips through. */
const val SYNC_LATER = "Couldn't sync just now. Your stuff is safe on this phone, and Mo will try again in a minute."

private const val TABLE = "mise_data"

private fun friendlyHas(s: String, re: String): Boolean =
    Regex(re, RegexOption.IGNORE_CASE).containsMatchIn(s)

/**
 * The first matching branch wins, so order matters: "email rate limit" must come before the
 * general "rate limit" branch or it gets the generic text.
 */
fun friendly(m: String): String = when {
    friendlyHas(m, "invalid login") ->
        "Wrong email or password. No password yet? Use \u201cEmail me a code\u201d."
    friendlyHas(m, "token has expired|otp.*expired|invalid.*(otp|token)|expired or is invalid") ->
        "That code didn't work or has expired. Check the latest email, or send a new code."
    friendlyHas(m, "email rate limit") ->
        "Mo has hit its email limit for this hour, so no code was sent. Try again later."
    // The number comes from the same pattern just matched, so the !! cannot fail; "retry after 42
    // seconds" becomes "Wait 42 seconds…".
    friendlyHas(m, "after (\\d+) seconds?") ->
        "Wait " + Regex("after (\\d+) seconds?", RegexOption.IGNORE_CASE).find(m)!!.groupValues[1] +
            " seconds before asking for another code."
    friendlyHas(m, "for security purposes|rate limit|too many") ->
        "Too many tries. Wait a minute, then try again."
    friendlyHas(m, "signups? not allowed|signup.*disabled") ->
        "New accounts aren't open right now."
    friendlyHas(m, "fetch|network|unable to resolve|timeout|timed out|failed to connect|connection") ->
        "You're offline. Connect to the internet and try again."
    // Raw text passes through only if it is at most 160 characters and hits no denylisted term;
    // otherwise SYNC_LATER.
    m.length <= 160 && !friendlyHas(m, "permission denied|42501|jwt|http method|headers:") -> m
    else -> SYNC_LATER
}
