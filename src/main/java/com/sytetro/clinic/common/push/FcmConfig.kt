/*
 * Holds four mutable push settings, each blank until assigned.
 */
package com.sytetro.clinic.common.push

object FcmConfig {
    var apiKey: String = ""
    var appId: String = ""
    var projectId: String = ""
    var gcmSenderId: String = ""

    /**
     * False while any one of the four is blank or whitespace-only.
     */
    val isConfigured: Boolean
        get() = apiKey.isNotBlank() && appId.isNotBlank() && projectId.isNotBlank() && gcmSenderId.isNotBlank()
}
