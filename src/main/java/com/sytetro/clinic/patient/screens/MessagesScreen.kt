package com.sytetro.clinic.patient.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.session.SessionManager
import com.sytetro.clinic.patient.viewmodel.PatientViewModel

/** Conversations with the clinic's staff; one open thread at a time. */
@Composable
fun MessagesScreen(viewModel: PatientViewModel, onBack: () -> Unit) {
    val conversations by viewModel.conversations.collectAsStateWithLifecycle()
    val thread by viewModel.thread.collectAsStateWithLifecycle()
    val active = viewModel.activeThread
    val snackbar = rememberNoticeHost(viewModel)
    BackHandler(enabled = active != null) { viewModel.closeThread() }

    Scaffold(
        topBar = {
            ScreenTopBar(
                active?.other?.full_name ?: stringResource(R.string.nav_messages),
                navigationIcon = { MessagesScreenBackButton(active, onBack, viewModel) },
                actions = { MessagesScreenRefreshButton(active, viewModel) }
            )
        },
        bottomBar = {
            if (active != null) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = viewModel.draft,
                        onValueChange = { viewModel.draft = it },
                        label = { Text(stringResource(R.string.msg_label)) },
                        modifier = Modifier.weight(1f)
                    )
                    Button(onClick = { viewModel.sendDraft() }, enabled = !viewModel.sending, modifier = Modifier.padding(start = 8.dp)) {
                        Text(stringResource(R.string.msg_send))
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (active != null) {
                val myId = SessionManager.current.userId
                items(thread.size) { index -> ThreadItemContent(index, thread, myId) }
            } else {
                item {
                    Button(onClick = { viewModel.contactSecretary() }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.contact_secretary_btn))
                    }
                }
                if (conversations.isEmpty()) item { Text(stringResource(R.string.msg_none_yet)) }
                items(conversations, key = { it.other.id }) { c ->
                    Card(onClick = { viewModel.openThread(c) }, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(c.other.full_name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                if (c.unreadCount > 0) Text("${c.unreadCount}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                            }
                            c.lastMessage?.let { Text(it.body, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
    }
}
