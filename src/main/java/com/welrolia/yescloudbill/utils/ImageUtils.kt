/*
 * Loads images into views through Picasso, reads bitmaps from content URIs, files or URLs, and
 * saves scaled copies as PNG files in app storage. The copy methods read a bitmap, scale it to a
 * requested width with the same aspect ratio, then write it with storeBitmap and return the file
 * path; null means the source yielded no bitmap.
 */
package com.welrolia.yescloudbill.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.ImageView
import com.ahmedelsayed.sunmiprinterutill.model.ESCUtil
import com.welrolia.yescloudbill.R
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

object ImageUtils {
    fun decodeBitmap(bitmap: Bitmap): ByteArray {
        return ESCUtil.printBitmap(bitmap)
    }

    /**
     * A null view does nothing and a null or empty path shows the default drawable; otherwise
     * Picasso tries its offline cache first and, only on error, loads again with the normal
     * network policy.
     */
    fun loadImage(imageView: ImageView?, imagePath: String) {
        imageView ?: return
        val imageUrl: String? = getImageUrl(imagePath)
        if (imageUrl == null) {
            imageView.setImageResource(R.drawable.default_image)
        } else {
            Picasso.with(imageView.context)
                .load(imageUrl)
                .noPlaceholder()
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageView, object : Callback {
                    override fun onSuccess() {}
                    override fun onError() {
                        Picasso.with(imageView.context)
                            .load(imageUrl)
                            .noPlaceholder()
                            .into(imageView)
                    }
                })
        }
    }



    private fun getImageUrl(path: String?): String? {
        if (path.isNullOrEmpty()) {
            return null
        }
        return path
    }

    private fun getBitmapFromContentUri(context: Context, contentUriString: String): Bitmap? {
        if (contentUriString == "") return null
        val contentUri = Uri.parse(contentUriString)
        val contentResolver = context.contentResolver
        return try {
            // Below API 28 the MediaStore call decodes; from 28 ImageDecoder does, and any
            // exception from either is printed and turned into null.
            if (Build.VERSION.SDK_INT < 28) {
                MediaStore.Images.Media.getBitmap(contentResolver, contentUri)
            } else {
                val source = ImageDecoder.createSource(contentResolver, contentUri)
                ImageDecoder.decodeBitmap(source)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }

    /**
     * An empty string gives null; a missing or unreadable file throws from inputStream, since only
     * decoding in getBitmapFromStream catches errors.
     */
    fun getBitmapFromFilepath(uriString: String): Bitmap? {
        if (uriString == "") return null
        val file = File(uriString)
        return file.inputStream().use { getBitmapFromStream(it) }
    }

    private fun getBitmapFromInternet(urlString: String): Bitmap? {
        if (urlString == "") return null
        // The stream is opened on the calling thread and closed by use after decoding.
        val url = URL(urlString)
        return url.openStream().use { getBitmapFromStream(it) }
    }

    private fun getBitmapFromStream(stream: InputStream): Bitmap? {
        // ARGB_8888 asks for four bytes per pixel; decodeStream returns null for data it cannot
        // decode.
        val bitmapOptions = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return try {
            BitmapFactory.decodeStream(stream, null, bitmapOptions)
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }

    /**
     * Writes to filesDir/image/weighvox_<millis>.png, creating the image folder first; the quality
     * 100 has no effect for lossless PNG.
     */
    private fun storeBitmap(context: Context, bitmap: Bitmap): String {
        val file = File(context.filesDir, "image/weighvox_${System.currentTimeMillis()}.png")
        file.parentFile?.mkdirs()
        val outputStream = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        outputStream.close()
        return file.absolutePath
    }

    fun copyImageFromContentProvider(context: Context, uriString: String, width: Int): String? {
        val image = getBitmapFromContentUri(context, uriString) ?: return null
        val scaledWidth = width
        // Integer math keeps the aspect ratio: width 300 on a 1200x900 image gives 300*900/1200 =
        // 225.
        val scaledHeight = width * image.height / image.width
        val scaledImage = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true)
        return storeBitmap(context, scaledImage)
    }

    fun copyImageFromInternet(context: Context, url: String, width: Int): String? {
        val image = getBitmapFromInternet(url) ?: return null
        val scaledWidth = width
        val scaledHeight = width * image.height / image.width
        val scaledImage = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true)
        return storeBitmap(context, scaledImage)
    }
}
