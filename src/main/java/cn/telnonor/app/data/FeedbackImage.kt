package cn.telnonor.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import kotlin.math.max

fun loadFeedbackImage(context: Context, uri: Uri): FeedbackImage {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
    resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("无法读取这张图片")
    // Halve the decode size until the longer edge fits within 2560 px.
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
    val decoded = resolver.openInputStream(uri).use { input ->
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().also { it.inSampleSize = sample })
    } ?: error("无法读取这张图片")
    val orientation = runCatching {
        resolver.openInputStream(uri).use {
            ExifInterface(requireNotNull(it)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val rotation = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f); postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(-90f); postScale(-1f, 1f)
            }
        }
    }
    val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, rotation, true)
    if (oriented !== decoded) decoded.recycle()
    val scale = minOf(1f, 1280f / max(oriented.width, oriented.height))
    val scaled = Bitmap.createScaledBitmap(
        oriented,
        max(1, (oriented.width * scale).toInt()),
        max(1, (oriented.height * scale).toInt()),
        true,
    )
    if (scaled !== oriented) oriented.recycle()
    val bytes = ByteArrayOutputStream().use { output ->
        check(scaled.compress(Bitmap.CompressFormat.JPEG, 70, output))
        output.toByteArray()
    }
    if (bytes.size > 3 * 1024 * 1024) throw IllegalArgumentException("图片压缩后仍超过 3 MB，请换一张")
    return FeedbackImage(scaled, Base64.encodeToString(bytes, Base64.NO_WRAP))
}

/** 一张待发送的反馈图片：预览用的 bitmap，上传用的 JPEG base64。 */
class FeedbackImage(val bitmap: Bitmap, val base64: String)
