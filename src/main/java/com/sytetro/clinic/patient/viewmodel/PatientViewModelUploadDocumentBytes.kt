/*
 * Reads a URI's whole stream into memory, or returns null when openInputStream gives null.
 */
package com.sytetro.clinic.patient.viewmodel

import android.net.Uri

internal fun PatientViewModel.readDocumentBytes(uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
