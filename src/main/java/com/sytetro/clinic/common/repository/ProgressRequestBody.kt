package com.sytetro.clinic.common.repository

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/** Request body over [bytes] that reports the written fraction (0..1) to [onProgress]. */
class ProgressRequestBody(
    private val bytes: ByteArray,
    private val mimeType: String,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun contentLength() = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var written = 0
        do {
            val count = minOf(CHUNK, bytes.size - written)
            sink.write(bytes, written, count)
            written += count
            onProgress(if (bytes.isEmpty()) 1f else written.toFloat() / bytes.size)
        } while (written < bytes.size)
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
