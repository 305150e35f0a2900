/*
 * Holds a prepared photo file with its name, hash and pixel size.
 */
package com.ralvitec.fleet.pod

import java.io.File

data class PreparedPodPhoto(val file: File, val originalName: String, val sha256: String, val width: Int, val height: Int)
