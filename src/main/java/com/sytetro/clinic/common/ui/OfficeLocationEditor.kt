package com.sytetro.clinic.common.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.R

/**
 * Office-location editor: address, optional **Pick in map** button, and lat/lng fields.
 * All state is hoisted to the caller.
 */
@Composable
fun OfficeLocationEditor(
    address: String,
    latitude: String,
    longitude: String,
    busy: Boolean,
    onAddressChange: (String) -> Unit,
    onLatitudeChange: (String) -> Unit,
    onLongitudeChange: (String) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    /** When non-null, renders an outlined "Pick in map" button below the address field. */
    onPickInMaps: (() -> Unit)? = null,
) {
    // The caller's modifier goes only on the Card, widened to full width. Each child builds its
    // own Modifier, so the caller's padding or sizing never reaches the inner fields.
    Card(modifier = modifier.fillMaxWidth()) {
        // The 8dp spacing puts equal gaps between the children. When onPickInMaps is null the
        // button is not composed, so no empty gap is left where it would have been.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.office_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The field shows exactly the address it is given. Typing only calls onAddressChange,
            // so the text stays the same unless the caller passes back an updated address.
            OutlinedTextField(
                value = address,
                onValueChange = onAddressChange,
                label = { Text(stringResource(R.string.office_address)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The let block runs only for a non-null callback, so the button exists only then. Its
            // onClick is the callback itself.
            onPickInMaps?.let { pick ->
                OutlinedButton(
                    onClick = pick,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The icon has a null content description, so the button's text is what
                    // accessibility services read.
                    Icon(Icons.Outlined.Map, null, Modifier.padding(end = 4.dp))
                    Text(stringResource(R.string.office_pick_in_maps))
                }
            }
            // Latitude and longitude stay plain Strings here, with no parsing or range check. Text
            // such as "" or "abc" goes straight to the callbacks.
            OutlinedTextField(
                value = latitude,
                onValueChange = onLatitudeChange,
                label = { Text(stringResource(R.string.office_latitude)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = longitude,
                onValueChange = onLongitudeChange,
                label = { Text(stringResource(R.string.office_longitude)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // While busy is true only this button is disabled, so onSave cannot be triggered. The
            // text fields and the map button stay active.
            Button(
                onClick = onSave,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.common_save)) }
        }
    }
}
