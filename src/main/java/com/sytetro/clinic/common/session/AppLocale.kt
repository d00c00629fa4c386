package com.sytetro.clinic.common.session

import android.content.Context
import androidx.annotation.StringRes

/** The app's language: the one its resources are resolved in. */
object AppLocale {
    /** Language code of the app's current configuration, such as "en", "fr" or "ar". */
    fun current(context: Context): String = context.resources.configuration.locales[0].language

    fun string(context: Context, @StringRes id: Int, vararg args: Any): String = context.getString(id, *args)
}
