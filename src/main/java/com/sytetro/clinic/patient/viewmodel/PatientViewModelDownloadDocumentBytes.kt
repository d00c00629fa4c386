/*
 * Fetches a document's raw bytes from the repository by its id.
 */
package com.sytetro.clinic.patient.viewmodel

import com.sytetro.clinic.common.network.DocumentDto

internal suspend fun PatientViewModel.downloadDocumentBytes(document: DocumentDto): ByteArray =
    repo.downloadDocument(document.id)
