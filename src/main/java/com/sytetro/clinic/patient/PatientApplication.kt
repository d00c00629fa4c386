package com.sytetro.clinic.patient

import android.app.Application
import com.sytetro.clinic.common.push.FcmConfig
import com.sytetro.clinic.common.push.FcmManager

/** Fills Firebase's settings from the build and starts the session and push upkeep. */
class PatientApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FcmConfig.apiKey = BuildConfig.FIREBASE_API_KEY
        FcmConfig.appId = BuildConfig.FIREBASE_APP_ID
        FcmConfig.projectId = BuildConfig.FIREBASE_PROJECT_ID
        FcmConfig.gcmSenderId = BuildConfig.FIREBASE_GCM_SENDER_ID
        FcmManager.start(this)
    }
}
