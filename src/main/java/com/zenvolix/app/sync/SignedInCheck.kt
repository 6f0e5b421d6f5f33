package com.zenvolix.app.sync

import io.github.jan.supabase.auth.status.SessionStatus

/** Signed in means the session status is [SessionStatus.Authenticated]. */
internal val signedInCheck: suspend (SessionStatus) -> Boolean = { it is SessionStatus.Authenticated }
