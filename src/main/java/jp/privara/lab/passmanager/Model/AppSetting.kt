/*
 * Immutable setting entry whose id defaults to a fresh random UUID string.
 */
package jp.privara.lab.passmanager.Model

import java.util.UUID

data class AppSetting (
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String,
    val url: String,
    val type: String
)
