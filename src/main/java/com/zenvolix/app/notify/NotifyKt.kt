package com.zenvolix.app.notify

import android.content.Context
import com.zenvolix.app.MoApplication

/** The application context as [MoApplication]. */
internal fun Context.app(): MoApplication = applicationContext as MoApplication
