package com.sytetro.clinic.patient

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sytetro.clinic.StandInRule
import com.sytetro.clinic.common.repository.ClinicRepository
import com.sytetro.clinic.hasNode
import com.sytetro.clinic.waitForText
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The system file picker's side: content://picked/<name>?size=N reports that name, size and type. Its bytes are
 * served through Robolectric's registered streams: closing a ParcelFileDescriptor from openFile fails on JDK 17
 * (Robolectric needs --add-opens java.base/java.io for it).
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            addRow(projection!!.map { if (it == OpenableColumns.SIZE) uri.getQueryParameter("size") ?: bytes.size else uri.lastPathSegment })
        }
    /**
     * Only a .png ending yields image/png; every other name is reported as a PDF.
     */
    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * A 4×4 PNG is encoded once, when the class loads, and is used as the content of every
         * picked file, whatever size its URI reports.
         */
        val bytes: ByteArray = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
    }
}

@RunWith(RobolectricTestRunner::class)
class DocumentsScreenTest {
    private val standIn = StandInRule(signedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun openDocuments() {
        // Registers PickedFiles under the authority picked before the screen can query it.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        compose.waitForText("Docs")
        compose.onNodeWithText("Docs").performClick()
        compose.waitForText("Upload a document")
    }

    /** Taps upload and answers the system picker with [uri]. */
    private fun pick(uri: String) {
        compose.onNodeWithText("Upload a document").performClick()
        val activity = shadowOf(compose.activity)
        // The upload tap must have started an activity for a result; its intent is checked and
        // then reused to deliver the answer.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The stream is registered before the result is delivered, so the app's read of the URI
        // gets the PNG bytes.
        shadowOf(standIn.app.contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { PickedFiles.bytes.inputStream() }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    private fun myDocuments() = runBlocking { ClinicRepository().listDocuments() }.map { it.original_name }

    @Test
    fun uploadAPickedFileAndRefuseOneOver20MiB() {
        openDocuments()
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, and this URI reports one byte more.
        // The reported size decides, because the actual bytes are only the small PNG.
        pick("content://picked/huge.pdf?size=${20 * 1024 * 1024 + 1}")
        compose.waitForText("The file is larger than 20 MB")
        assertEquals(emptyList<String>(), myDocuments())

        pick("content://picked/scan.png?size=${20 * 1024 * 1024}") // 20 MiB is still allowed
        compose.waitForText("scan.png")
        assertEquals(listOf("scan.png"), myDocuments())
    }

    @Test
    fun viewAnImageFullScreenAndAPdfInAViewerThenDelete() {
        runBlocking {
            ClinicRepository().uploadDocument("scan.png", "image/png", PickedFiles.bytes)
            ClinicRepository().uploadDocument("report.pdf", "application/pdf", "%PDF-1.4 test".toByteArray())
        }
        openDocuments()
        compose.waitForText("report.pdf")

        compose.onAllNodesWithText("View").onFirst().performClick() // the newest first: report.pdf
        compose.waitUntil(15_000) { compose.waitForIdle(); shadowOf(standIn.app).peekNextStartedActivity() != null }
        val viewer = shadowOf(standIn.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", viewer.action to viewer.type)
        // The PDF is handed to the viewer as a content URI under the app's fileprovider authority.
        assertEquals("com.sytetro.clinic.patient.fileprovider", viewer.data?.authority)

        // The second View belongs to scan.png, which opens inside the app with a Close button and
        // an image described by its file name.
        compose.onAllNodesWithText("View")[1].performClick()
        compose.waitForText("Close")
        compose.onNodeWithContentDescription("scan.png").assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.waitUntil(15_000) { !compose.hasNode("Close") }

        compose.onAllNodesWithText("Delete").onFirst().performClick()
        compose.onNodeWithText("Delete document").assertExists()
        // With the dialog open, more than one node reads Delete, so the one inside the dialog is
        // chosen.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        // The first Delete belonged to report.pdf, the newest file; its name leaving the list
        // marks the deletion.
        compose.waitUntil(15_000) { !compose.hasNode("report.pdf") }
        assertEquals(listOf("scan.png"), myDocuments())
    }
}
