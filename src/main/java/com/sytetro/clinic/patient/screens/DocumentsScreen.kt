package com.sytetro.clinic.patient.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.network.DocumentDto
import com.sytetro.clinic.patient.viewmodel.PatientViewModel
import com.sytetro.clinic.patient.viewmodel.showDocument
import kotlinx.coroutines.launch

/** The patient's medical documents: upload, view, delete. */
@Composable
fun DocumentsScreen(viewModel: PatientViewModel, onBack: () -> Unit) {
    val documents by viewModel.documents.collectAsStateWithLifecycle()
    val snackbar = rememberNoticeHost(viewModel)
    var deleteTarget by remember { mutableStateOf<DocumentDto?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.uploadDocument(it) }
    }

    Scaffold(
        topBar = { ScreenTopBar(stringResource(R.string.docs_my_title), navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Button(
                    onClick = { picker.launch(arrayOf("application/pdf", "image/*")) },
                    enabled = !viewModel.uploading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.doc_upload)) }
                Text(stringResource(R.string.docs_allowed_note), style = MaterialTheme.typography.bodySmall)
            }
            viewModel.uploadProgress?.let { progress ->
                item { LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth()) }
            }
            if (documents.isEmpty()) item { Text(stringResource(R.string.docs_none_yet)) }
            items(documents, key = { it.id }) { d ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(d.original_name, fontWeight = FontWeight.Bold)
                        Text("${stringResource(R.string.doc_expires_prefix)} ${d.expires_at.take(10)}", style = MaterialTheme.typography.bodySmall)
                        Row {
                            TextButton(onClick = { viewModel.viewModelScope.launch { viewModel.showDocument(d) } }) {
                                Text(stringResource(R.string.common_view))
                            }
                            TextButton(onClick = { deleteTarget = d }) { Text(stringResource(R.string.common_delete)) }
                        }
                    }
                }
            }
        }
    }

    deleteTarget?.let { d ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(stringResource(R.string.docs_delete_title)) },
            text = { Text(stringResource(R.string.docs_delete_warn)) },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteDocument(d.id); deleteTarget = null }) { Text(stringResource(R.string.common_delete)) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text(stringResource(R.string.common_cancel)) } }
        )
    }

    // Images open full screen; PDFs were handed to a viewer by showDocument.
    viewModel.previewImage?.let { bitmap ->
        Dialog(onDismissRequest = { viewModel.clearPreview() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                Row(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text(viewModel.previewName.orEmpty(), color = Color.White, modifier = Modifier.weight(1f).padding(8.dp))
                    TextButton(onClick = { viewModel.clearPreview() }) { Text(stringResource(R.string.common_close), color = Color.White) }
                }
                Image(bitmap.asImageBitmap(), contentDescription = viewModel.previewName, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
