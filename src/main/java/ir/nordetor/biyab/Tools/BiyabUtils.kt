package ir.nordetor.biyab.Tools

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.util.DisplayMetrics
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Common.Tags

import java.io.File
import java.net.URISyntaxException
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object BiyabUtils {

    private const val EARTH_RADIUS_KM = 6371.0
    private const val ROUNDED_CORNER_DP = 10f

    /** A "please wait" spinner, already shown; back closes it, a touch outside does not. */
    fun showWaitingDialog(context: Context): Dialog {
        // A dialog needs an activity window: fall back on the one in front.
        val host: Context = if (context is Activity) context else Beeyab.currentActivity ?: context
        val dialog = Dialog(host)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(host))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        if (host !is Activity || !host.isFinishing)
            dialog.show()
        return dialog
    }

    /** Starts the app again from its launcher screen on a fresh task. */
    fun restartApp(context: Context?) {
        val ctx = context ?: Beeyab.context ?: return
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        ctx.startActivity(Intent.makeRestartActivityTask(launch.component))
    }

    // The loaders use the application context: answers may come after the screen is gone.
    // placeholder shows while loading and when the url fails.

    fun loadImageCircle(view: ImageView, url: String, placeholder: Int) {
        Glide.with(view.context.applicationContext).load(url)
            .apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder))
            .into(view)
    }

    /** For a CircleImageView, which rounds the picture itself and can't show a cross-fade. */
    fun loadCircleImage(view: ImageView, url: String, placeholder: Int) {
        Glide.with(view.context.applicationContext).load(url)
            .apply(RequestOptions().dontAnimate().placeholder(placeholder).error(placeholder))
            .into(view)
    }

    fun loadImageCircleCategory(view: ImageView, url: String, placeholder: Int) {
        loadImageCircle(view, url, placeholder)
    }

    fun loadRoundedImage(view: ImageView, url: String, placeholder: Int) {
        val radius = convertDpToPixel(ROUNDED_CORNER_DP, view.context).toInt()
        Glide.with(view.context.applicationContext).load(url)
            .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(radius)).placeholder(placeholder).error(placeholder))
            .into(view)
    }

    fun loadRoundedImageSlider(view: ImageView, url: String, placeholder: Int) {
        loadRoundedImage(view, url, placeholder)
    }

    /** A mobile number as the login sends it: 09 and nine more digits, e.g. 09121234567. */
    fun validPhoneNumber(phone: String): Boolean {
        return Regex("09\\d{9}").matches(phone)
    }

    /**
     * A landline with its area code: 0, a two-digit area code not starting with 9 (09 is mobile)
     * and an eight-digit local number not starting with 0 or 1, e.g. 02188776655.
     */
    fun validConstantPhoneNumber(phone: String): Boolean {
        return Regex("0[1-8]\\d[2-9]\\d{7}").matches(phone)
    }

    /**
     * A file path for a file or content Uri; content that is not a file on the device is copied
     * into the cache under its own name (so its extension stays). Null when it can't be read.
     */
    @Throws(URISyntaxException::class)
    fun getPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme)
            return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme)
            return null
        val resolver = context.contentResolver
        try {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) {
                    val path = it.getString(0)
                    if (path != null && File(path).canRead())
                        return path
                }
            }
        } catch (e: Exception) {
            // not a media store Uri: copied below
        }
        var name = uri.lastPathSegment ?: "file"
        try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && it.getString(0) != null)
                    name = it.getString(0)
            }
        } catch (e: Exception) {
            // keeps the Uri's last segment as the name
        }
        val file = File(context.cacheDir, File(name).name)
        return try {
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file.path
        } catch (e: Exception) {
            null
        }
    }

    /** The extension of the file name without its dot ("mp4"), or "" when it has none. */
    fun getFileExt(path: String): String {
        return File(path).name.substringAfterLast('.', "")
    }

    /** The largest centred circle of the bitmap, transparent around it. */
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val size = min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, (size - bitmap.width) / 2f, (size - bitmap.height) / 2f, paint)
        return output
    }

    fun convertDpToPixel(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    /** Opens the dialer on the number (dialling itself is left to the user). */
    fun callPhone(number: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
        try {
            val activity: Activity? = Beeyab.currentActivity
            if (activity != null)
                activity.startActivity(intent)
            else
                Beeyab.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // no dialer on this device
        }
    }

    /**
     * Versions are compared part by part as whole numbers, a missing part counting as 0, so
     * "2.10" is newer than "2.9". A part that is not a number throws NumberFormatException.
     */
    fun isNewerVersion(offered: String, installed: String): Boolean {
        val offeredParts = offered.split(".").map { it.toInt() }
        val installedParts = installed.split(".").map { it.toInt() }
        val difference = (0 until maxOf(offeredParts.size, installedParts.size))
            .map { offeredParts.getOrElse(it) { 0 } - installedParts.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 } ?: 0
        return difference > 0
    }

    /** Great-circle distance in kilometres between two points given in degrees. */
    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_KM * asin(min(1.0, sqrt(a)))
    }

    /**
     * Asks the speech recognizer for Persian text. It is started on the activity, so the result
     * comes to the activity's onActivityResult with request code Tags.REQ_CODE_SPEECH_INPUT (10).
     */
    fun promptSpeechInput(fragment: Fragment) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")
        val activity: Activity = fragment.activity ?: Beeyab.currentActivity ?: return
        try {
            activity.startActivityForResult(intent, Tags.REQ_CODE_SPEECH_INPUT)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Speech input is not available", Toast.LENGTH_SHORT).show()
        }
    }
}
