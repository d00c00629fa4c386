/*
 * Two modes, AUTO and MANUAL; setAuto and setManual store their names as strings.
 */
package com.sytetro.clinic.common.network

enum class ServerMode {
    AUTO,
    MANUAL
}
