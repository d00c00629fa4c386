/*
 * Wraps a document list, which, unlike the doctor list, has no default.
 */
package com.sytetro.clinic.common.network

data class DocumentsResponse(val documents: List<DocumentDto>)
