package com.zenvolix.app.sync

/** Any cloud failure; its message is what the UI shows. */
class CloudError(message: String) : Exception(message)
