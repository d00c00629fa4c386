/*
 * Carries a test push result; errors defaults to empty and configured to false.
 */
package com.sytetro.clinic.common.network

data class TestNotificationResponse(
    val devices: Int,
    val delivered: Boolean,
    val skipped: Boolean,
    val errors: List<String> = emptyList(),
    val configured: Boolean = false,
)
