/*
 * Holds one journey's JSON data together with a driver's name and id.
 */
package com.ralvitec.fleet

import org.json.JSONObject

internal data class AdminJob(
  val journey: JSONObject,
  val driverName: String,
  val driverId: String,
)
