/*
 * Immutable purchase item with an itemId; id defaults to a random UUID string.
 */
package jp.privara.lab.passmanager.Model

import java.util.UUID

data class Inapppurchase (
  val id: String = UUID.randomUUID().toString(),
  val name: String,
  val description: String,
  val url: String,
  val itemId: String,
  val type: String
)
