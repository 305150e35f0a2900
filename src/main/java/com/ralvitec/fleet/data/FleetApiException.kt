/*
 * Carries an HTTP-style status, zero by default, and an optional error code with the message.
 */
package com.ralvitec.fleet.data

class FleetApiException(
    message: String,
    val statusCode: Int = 0,
    val errorCode: String? = null
) : Exception(message)
