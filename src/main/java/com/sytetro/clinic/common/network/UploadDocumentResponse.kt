/*
 * Wraps the single DocumentDto returned after a document upload.
 */
package com.sytetro.clinic.common.network

data class UploadDocumentResponse(
    val document: DocumentDto,
)
