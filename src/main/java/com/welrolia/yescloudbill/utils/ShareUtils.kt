/*
 * Shares text, optionally with a PDF, through an Android send intent, and turns a PdfDocument into
 * a shareable content URI. getLocalDocumentUri writes the document to the app cache and returns a
 * FileProvider URI that callers can pass to share as fileUri. share opens a chooser when given an
 * Activity, and otherwise hands the same intent to NotificationHelper under the caller's
 * notification id.
 */
package com.welrolia.yescloudbill.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.NotificationHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

object ShareUtils {

    /**
     * Authority given to FileProvider.getUriForFile; it must match the authority of a FileProvider
     * declared for this app.
     */
    private const val FILE_PROVIDER_AUTHORITY = "com.welrolia.sanoftpos.legacy.provider"

    fun share(context: Context, text: String, fileUri: Uri?, notificationId: Int) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // A file switches the MIME type from text/plain to application/pdf, while the text
            // stays attached as EXTRA_TEXT either way.
            if (fileUri != null) {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, fileUri)
            }
        }
        if (context is Activity) {
            context.startActivity(Intent.createChooser(shareIntent, "Share"))
        } else {
            // Without an activity the share intent is offered through a notification
            NotificationHelper.postNotification(
                context,
                notificationId,
                shareIntent,
                "welrolia-pdf-invoice",
                "File is ready to share",
                text
            )
        }
    }

    fun getLocalDocumentUri(context: Context, document: PdfDocument?): Uri? {
        if(document==null){
            return null
        }
        val documentName = context.getString(R.string.app_name)
        var fileUri: Uri? = null
        try {
            // The path is cacheDir/image/<app name>-<formatted current time>.pdf, so the image
            // subdirectory has to exist before the stream opens.
            val file = File(context.cacheDir, "image/" + documentName + "-" + DateUtils.getFormattedDateTime(Date()) + ".pdf")

            // Ensure directory exists
            val directory = file.parentFile
            directory?.mkdirs()
            val stream = FileOutputStream(file)
            document.writeTo(stream)
            stream.close()
            // The document is closed here, so callers cannot write to or reuse it after this call.
            document.close()
            fileUri = getFileProviderUri(context, file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return fileUri
    }

    fun getFileProviderUri(context: Context, filePath: String): Uri {
        return getFileProviderUri(context, File(filePath))
    }

    private fun getFileProviderUri(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    }
}
