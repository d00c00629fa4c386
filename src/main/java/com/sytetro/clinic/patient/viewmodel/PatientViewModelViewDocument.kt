/*
 * Downloads a document's bytes on the IO dispatcher, then either sets the preview fields for
 * images or passes other types to the PDF opener, and any exception goes to actionFailure.
 */
package com.sytetro.clinic.patient.viewmodel

import com.sytetro.clinic.common.network.DocumentDto
import com.sytetro.clinic.common.util.DocumentFiles
import com.sytetro.clinic.common.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// View / open a document (images in-app, anything else opened as PDF).
internal suspend fun PatientViewModel.showDocument(document: DocumentDto) {
    try {
        val bytes = withContext(Dispatchers.IO) { downloadDocumentBytes(document) }
        if (DocumentFiles.isImage(document.mime_type)) {
            previewImage = DocumentFiles.decodeImage(bytes)
            previewName = document.original_name
        } else {
            // A failed open only sets notice and throws nothing, so actionFailure isn't reached.
            DocumentFiles.openPdf(context, document.original_name, bytes).onFailure { notice = context.getString(R.string.doc_pdf_open_failed) }
        }
    } catch (e: Exception) {
        e.actionFailure()
    }
}
