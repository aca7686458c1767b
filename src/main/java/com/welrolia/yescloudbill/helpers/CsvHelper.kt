/*
 * Writes a list of objects to a CSV file in the app's external files directory and offers to share
 * it. exportAndShare calls export, which resolves the path and opens a writer. It then reads the
 * columns from the first item's declared fields by reflection and writes one header line and one
 * line per item. A null result from export means there is no external files directory or the list
 * is empty, and a failure snackbar is shown; on success a snackbar's Share action passes the path
 * to shareCsv.
 */
package com.welrolia.yescloudbill.helpers

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.utils.ShareUtils
import io.realm.RealmList
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.lang.reflect.Field

object CsvHelper {

    fun export(context: Context, name: String, data: List<Any>): String?{
        return export(context, name, data, null, null)
    }
    /**
     * Returns null when there is no external directory, or when data is empty; in the empty case
     * the just opened file is closed with nothing written. Titles default to the field names, so
     * titles given by a caller must match the fields in count and order.
     */
    private fun export(context: Context, name: String, data: List<Any>, fields: List<String>?, titles: List<String>?): String? {
        val filePath = generateFilePath(context, name) ?: return null
        val writer = getWriter(filePath)
        // Only the first element's class defines the columns, so the other elements must be of
        // that class for field.get to read them.
        val fields = getFields(data.firstOrNull() ?: run { writer.close(); return null }, fields)
        val titles = titles ?: fields.map { field -> field.name }
        // The finally closes the file even when a write or a reflective read throws; the exception
        // still reaches the caller.
        try {
            writeHeaders(writer, titles)
            writeData(writer, data, fields)
            writer.flush()
        } finally {
            writer.close()
        }
        return filePath
    }

    fun shareCsv(view: View, filePath: String, description: String){
        val context = view.context
        val uri = ShareUtils.getFileProviderUri(context, filePath)
        ShareUtils.share(context, description, uri, Const.NotificationIds.CSV_SHARE_PREFIX)
    }

    fun exportAndShare(view: View, name: String, data: List<Any>, description: String){
        exportAndShare(view, name, data, null, null, description)
    }

    /**
     * fields picks and orders the columns by field name; titles replaces the header text.
     */
    fun exportAndShare(view: View, name: String, data: List<Any>, fields: List<String>?, titles: List<String>?, description: String){
        val context = view.context
        val filePath = export(context, name, data, fields, titles)
            ?: return Snackbar
                .make(view, "Failed to export as CSV", Snackbar.LENGTH_LONG)
                .show()
        // LENGTH_INDEFINITE keeps the snackbar and its Share action visible until it is dismissed
        // or replaced.
        Snackbar
            .make(view, "Successfully exported as CSV", Snackbar.LENGTH_INDEFINITE)
            .setAction("Share"){ shareCsv(view, filePath, description) }
            .show()
    }

    private fun writeHeaders(writer: BufferedWriter, titles: List<String>){
        writer.write(titles.joinToString(",") + "\n")
    }

    private fun writeData(writer: BufferedWriter, data: List<Any>, fields: List<Field>){
        data.forEach { datum -> writer.write(getCsvLine(datum, fields) + "\n") }
    }

    /**
     * A null value becomes "-", and a RealmList is written as its list form inside quotes. Other
     * values are quoted only when they hold a comma, quote or line break, with inner quotes
     * doubled: a"b,c becomes "a""b,c".
     */
    private fun getCsvLine(datum: Any, fields: List<Field>): String {
        return fields.joinToString(",") { field ->
            val value = field.get(datum) ?: return@joinToString "-"
            when(value){
                is RealmList<*> -> "\"${value.toList()}\""
                else -> value.toString().let { s ->
                    if(s.contains(',') || s.contains('"') || s.contains('\n') || s.contains('\r'))
                        "\"${s.replace("\"", "\"\"")}\"" else s
                }
            }
        }
    }

    /**
     * Columns come from the class's own declared fields, not inherited ones. With a name list,
     * columns follow that list's order and unknown names are dropped; without one, every declared
     * field appears in reflection order. Each field is made accessible so private fields can be
     * read.
     */
    private fun getFields(datum: Any, fields: List<String>?): List<Field> {
        val fieldsList = datum::class.java.declaredFields.toMutableList()
        val sortedFields = fields
            ?.let { x -> x.sortedWith { f1, f2 -> x.indexOf(f1) - x.indexOf(f2) } }
            ?: fieldsList.map { it.name }
        return fieldsList.filter { f -> sortedFields.contains(f.name) }
            .sortedWith { f1, f2 -> sortedFields.indexOf(f1.name) - sortedFields.indexOf(f2.name) }
            .map {
                it.apply {
                    isAccessible = true
                }
            }
    }

    /**
     * Returns null when the external files directory is unavailable; the name is appended
     * unchanged, so any extension must already be part of it.
     */
    private fun generateFilePath(context: Context, fileName: String): String? {
        val path = context.getExternalFilesDir(null)?.absolutePath ?: return null
        return path + File.separator + fileName
    }

    /**
     * FileWriter creates the file or truncates an existing one, so exporting twice under one name
     * replaces the earlier content.
     */
    private fun getWriter(filePath: String): BufferedWriter
            = BufferedWriter(FileWriter(filePath))
}
