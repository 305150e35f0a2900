/*
 * Holds a title and a message as one immutable value.
 */
package com.ralvitec.fleet

data class FleetErrorDialog(
  val title: String,
  val message: String
)
