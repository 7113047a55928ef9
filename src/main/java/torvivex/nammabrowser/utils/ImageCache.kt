/*
 * Keeps bitmaps in an in-memory LruCache and also stores them as PNG files in the app's files
 * directory, keyed by a name or URL. saveFavicon puts a bitmap in memory and then writes it to
 * disk on a coroutine, while loadCachedBitmap reads the file back and puts it into the shared
 * cache again. loadBitmap, saveBitmap and deleteBitmap all get their path from bitmapFile. When
 * bitmapFile returns null, they return without touching the disk.
 */
package torvivex.nammabrowser.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.util.LruCache
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

@Suppress("DEPRECATION")
class ImageCache private constructor(){

    companion object {
        val instance: ImageCache
        @Synchronized get() = sInstance

        val sInstance: ImageCache by lazy { InstanceHolder.imageCache }
    }

    /**
     * LruCache's default sizeOf counts each entry as 1, so this holds up to 1024 bitmaps, not 1024
     * bytes.
     */
    val cache = LruCache<Any, Bitmap>(1024)

    private fun bitmapFile(context: Context, name: String) : File? {
        // Runs of whitespace collapse to one space, so "a  b" and "a\tb" both map to "a b.png".
        val filename = name.replace(Regex("\\s+"), " ")
        val base = context.filesDir.canonicalFile
        val file = File(context.filesDir, "$filename.png")
        // The canonical path must sit inside the files directory, so a name such as "../x" yields
        // null.
        return if (file.canonicalPath.startsWith(base.path + File.separator)) file else null
    }

    fun loadBitmap(context: Context, url: String) : Bitmap? {
        val file = bitmapFile(context, url) ?: return null
        return try {
            val stream = FileInputStream(file)
            // decodeStream returns null for data it cannot decode, and that null passes straight
            // to the caller.
            val b = BitmapFactory.decodeStream(stream)
            stream.close()
            b
        } catch (e: FileNotFoundException) {
            null
        }
    }

    fun saveBitmap(context: Context, url: String, bitmap: Bitmap) {
        val file = bitmapFile(context, url) ?: return
        val stream = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.close()
    }

    fun loadCachedBitmap(context: Context, name: String) : Bitmap? {
        val bitmap  = loadBitmap(context, name)
        if(bitmap != null)
            instance.cache.put(name, bitmap)
        return bitmap
    }

    fun saveFavicon(baseContext: Context, url: String, favicon: Bitmap) {
        launch {
            async {
                // The memory entry is set before the PNG write finishes.
                cache.put(url, favicon)
                saveBitmap(baseContext, url, favicon)
            }
        }
    }

    fun deleteBitmap(context: Context, name: String) {
        try {
            val file = bitmapFile(context, name) ?: return
            file.delete()
        } catch (e: FileNotFoundException) {

        }
    }

    private object InstanceHolder {
        val imageCache = ImageCache()
    }

}
