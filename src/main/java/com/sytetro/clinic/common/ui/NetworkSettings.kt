/*
 * Provides a press-and-hold gate that unlocks hidden UI and a dialog for choosing, testing and
 * saving the server address. DebugHoldGate splits the work between a pointer loop, which only
 * flips a shared holding flag, and a timer effect keyed on that flag, which advances progress and
 * fires the callback; DebugHoldProgress draws that progress. NetworkSettingsDialog reads
 * ServerConfig once, edits copies held in Compose state, and derives a preview URL from them. The
 * test button passes that URL to ApiClient.ping, and save writes the fields back through
 * ServerConfig.
 */
package com.sytetro.clinic.common.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.network.ApiClient
import com.sytetro.clinic.common.network.ServerConfig
import com.sytetro.clinic.common.network.ServerMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Default long-press duration for [DebugHoldGate]. */
const val DEBUG_HOLD_MILLIS = 5000L

/**
 * Wraps [content] so it can only be opened deliberately: while a finger holds [modifier],
 * a progress fraction fills up and, once it reaches [holdMillis], [onTriggered] runs once
 * (with a haptic tick). Releasing early cancels.
 *
 * Implemented with raw pointer events: once the hold has triggered, the remaining pointer
 * changes of that gesture are consumed so ancestors don't react to them.
 */
@Composable
fun DebugHoldGate(
    holdMillis: Long = DEBUG_HOLD_MILLIS,
    onTriggered: () -> Unit,
    content: @Composable (modifier: Modifier, progress: Float) -> Unit,
) {
    // Read during composition because the LaunchedEffect body below cannot read composition
    // locals.
    val haptics = LocalHapticFeedback.current
    // Shared between the gesture coroutine, which writes it, and the timer effect, which restarts
    // whenever it changes.
    var holding by remember { mutableStateOf(false) }
    // Marks that this press has already fired, so the callback runs at most once per hold and the
    // gesture loop knows to start consuming changes.
    var triggered by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Keyed on holdMillis so the gesture handler restarts if the duration changes.
    val gesture = Modifier.pointerInput(holdMillis) {
        awaitEachGesture {
            // Accepts a down that a child already consumed, so holding over an interactive child
            // still starts the timer.
            val down = awaitFirstDown(requireUnconsumed = false)
            holding = true
            // Cleared on every new press so each separate hold can fire again.
            triggered = false
            // Follow the pressed pointer until it is lifted; after triggering, consume its changes.
            do {
                val event = awaitPointerEvent()
                // Only the first finger is followed; if it vanishes from the event or lifts, the
                // hold ends, and other fingers are ignored.
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || !change.pressed) break
                if (triggered) change.consume()
            } while (true)
            // Setting this restarts the effect below, which cancels the running timer and resets
            // progress to 0.
            holding = false
        }
    }
    // Releasing before holdMillis flips holding, which cancels this coroutine inside delay, so
    // onTriggered is never reached.
    LaunchedEffect(holding, holdMillis) {
        if (!holding) {
            progress = 0f
            return@LaunchedEffect
        }
        // Uptime is used rather than wall-clock time, so clock changes during the hold do not
        // affect it.
        val start = SystemClock.uptimeMillis()
        while (true) {
            val elapsed = SystemClock.uptimeMillis() - start
            if (elapsed >= holdMillis) break
            // With 5000 ms, after 2000 ms progress is 2000 / 5000 = 0.4; it updates about every 40
            // ms.
            progress = elapsed.toFloat() / holdMillis
            delay(40)
        }
        // Forced to exactly 1 because the loop exits before writing the final fraction.
        progress = 1f
        if (!triggered) {
            triggered = true
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onTriggered()
        }
    }
    // The caller decides which element receives the gesture modifier and how to show the progress.
    content(gesture, progress)
}

/** Thin progress bar shown while [DebugHoldGate]'s finger is down. */
@Composable
fun DebugHoldProgress(progress: Float, modifier: Modifier = Modifier) {
    // Nothing is drawn at 0, so the bar takes no space until a press starts.
    if (progress <= 0f) return
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Full network configuration dialog: automatic-discovery toggle + detected IP, manual
 * address/port entry, connectivity test, and persistence.
 */
@Composable
fun NetworkSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys: a snapshot taken when the dialog enters composition, so saves made
    // here do not refresh it.
    val initial = remember { ServerConfig.current(context) }

    var manual by remember { mutableStateOf(initial.mode == ServerMode.MANUAL) }
    var host by remember { mutableStateOf(initial.hostForInput()) }
    var port by remember { mutableStateOf(initial.port.toString()) }
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<ApiClient.PingResult?>(null) }
    var savedNotice by remember { mutableStateOf<String?>(null) }

    // Recomputed only when its keys change.
    val previewUrl = remember(host, port, manual) {
        // A blank host field previews the resolved host instead of an empty authority.
        val previewHost = host.trim().ifBlank { initial.resolvedHost }
        // Out-of-range or non-numeric ports fall back to 80, e.g. "70000" previews as port 80; 80
        // then stands for HTTPS's default port and is omitted from the URL, as in baseUrl.
        val previewPort = port.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: ServerConfig.DEFAULT_PORT
        if (previewPort == ServerConfig.DEFAULT_PORT) "https://$previewHost/${ServerConfig.API_PATH}" else "http://$previewHost:$previewPort/${ServerConfig.API_PATH}"
    }

    // Runs in the dialog's scope, so the ServerConfig writes may suspend; leaving the dialog
    // cancels a save that has not finished.
    fun save() {
        scope.launch {
            if (manual) {
                // Same port validation as the preview, so the stored port matches the one shown in
                // the URL.
                val p = port.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: ServerConfig.DEFAULT_PORT
                ServerConfig.setManual(context, host.trim(), p)
            } else {
                ServerConfig.setAuto(context)
            }
            // The dialog stays open after saving and shows this notice instead.
            savedNotice = context.getString(R.string.network_saved)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.network_debug_title)) },
        confirmButton = { TextButton(onClick = { save() }) { Text(stringResource(R.string.common_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.network_auto_detect))
                    // The switch shows automatic mode, the inverse of manual.
                    Switch(
                        checked = !manual,
                        onCheckedChange = { auto ->
                            manual = !auto
                            testResult = null
                            savedNotice = null
                            if (!auto) {
                                // Entering manual mode prefills the detected host and default
                                // port; going back to automatic keeps the typed values, but the
                                // fields become disabled.
                                host = initial.detectedHost
                                port = ServerConfig.DEFAULT_PORT.toString()
                            }
                        },
                    )
                }
                Text(
                    stringResource(R.string.network_detected_ip, initial.detectedHost),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each edit clears the old test result so it never describes a different address;
                // the saved notice is kept.
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it; testResult = null },
                    label = { Text(stringResource(R.string.network_host_label)) },
                    enabled = manual,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it.filter { c -> c.isDigit() }; testResult = null },
                    label = { Text(stringResource(R.string.network_port_label)) },
                    enabled = manual,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    stringResource(R.string.network_current_url, previewUrl),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown only while a ping is running.
                if (testing) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.fillMaxWidth(0.2f),
                        )
                        Text(
                            stringResource(R.string.network_testing),
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                testResult?.let { result ->
                    Text(
                        stringResource(if (result.ok) R.string.network_test_ok else R.string.network_test_failed),
                        color = if (result.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Failure detail is shown only when the test failed.
                    if (!result.ok) {
                        Text(
                            result.detail,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                savedNotice?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // Disabled while testing, so pings cannot overlap.
                OutlinedButton(
                    onClick = {
                        testing = true
                        testResult = null
                        scope.launch {
                            // Pings exactly the URL shown in the preview, so the tested address
                            // always matches what the user sees.
                            testResult = ApiClient.ping(previewUrl)
                            testing = false
                        }
                    },
                    enabled = !testing,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.network_test)) }
            }
        },
    )
}
