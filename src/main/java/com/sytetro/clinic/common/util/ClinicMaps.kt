package com.sytetro.clinic.common.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Hands a place to the phone's maps app; false when there is nothing to show or no app for it. */
object ClinicMaps {
    fun openDirections(context: Context, latitude: Double?, longitude: Double?, address: String): Boolean {
        val uri = when {
            latitude != null && longitude != null -> "google.navigation:q=$latitude,$longitude"
            address.isNotBlank() -> "google.navigation:q=${Uri.encode(address)}"
            else -> return false
        }
        return open(context, uri)
    }

    fun openSearch(context: Context, query: String): Boolean =
        query.isNotBlank() && open(context, "geo:0,0?q=${Uri.encode(query)}")

    private fun open(context: Context, uri: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
