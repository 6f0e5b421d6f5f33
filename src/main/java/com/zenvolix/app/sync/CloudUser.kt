/*
 * Identifies a signed-in cloud account by its id and email.
 */
package com.zenvolix.app.sync

data class CloudUser(val id: String, val email: String)
