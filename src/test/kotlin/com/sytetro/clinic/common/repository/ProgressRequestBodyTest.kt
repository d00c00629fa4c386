/*
 * Checks that ProgressRequestBody writes its bytes unchanged and reports the fraction sent after
 * each chunk, ending at exactly 1 even when the body is empty.
 */
package com.sytetro.clinic.common.repository

import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressRequestBodyTest {
    @Test
    fun reportsGrowingFractionsEndingAtOne() {
        val bytes = ByteArray(200_000) { it.toByte() }
        val fractions = mutableListOf<Float>()
        val sink = Buffer()
        ProgressRequestBody(bytes, "application/pdf", fractions::add).writeTo(sink)
        assertArrayEquals(bytes, sink.readByteArray())
        // 200,000 bytes in chunks of 65,536 give three full chunks and then 3,392 bytes, so the
        // fractions are 0.32768, 0.65536, 0.98304 and 1.0.
        assertEquals(listOf(65_536, 131_072, 196_608, 200_000).map { it / 200_000f }, fractions)

        val empty = mutableListOf<Float>()
        ProgressRequestBody(ByteArray(0), "text/plain", empty::add).writeTo(Buffer())
        assertEquals(listOf(1f), empty)
    }
}
