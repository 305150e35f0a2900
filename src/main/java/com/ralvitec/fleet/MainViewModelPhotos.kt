/*
 * Both helpers pass the view model's app to PodPhotoProcessor.prepare, and the logo variant puts
 * the fixed "company-logo" string where a journey id goes.
 */
package com.ralvitec.fleet

import android.net.Uri
import com.ralvitec.fleet.pod.PodPhotoProcessor
import com.ralvitec.fleet.pod.PreparedPodPhoto

internal fun MainViewModel.preparePodPhoto(journeyId: String, uri: Uri): PreparedPodPhoto = PodPhotoProcessor.prepare(app, journeyId, uri)
internal fun MainViewModel.prepareCompanyLogoPhoto(uri: Uri): PreparedPodPhoto = PodPhotoProcessor.prepare(app, "company-logo", uri)
