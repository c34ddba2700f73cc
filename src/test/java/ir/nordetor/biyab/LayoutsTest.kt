package ir.nordetor.biyab

import android.app.Dialog
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    /** Every layout under src/main/res/layout inflates: dialogs in the app's dialog theme, the rest (maps too) in an activity. */
    @Test
    fun everyLayoutOfTheAppInflates() {
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.toSortedSet()
        val fields = R.layout::class.java.fields.filter { it.name in names }
        assertEquals(names, fields.map { it.name }.toSortedSet())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val failures = fields.mapNotNull { field ->
            val context = if (field.name.startsWith("dialog_")) Dialog(activity, R.style.FadeInAnimateDialog).context else activity
            try {
                LayoutInflater.from(context).inflate(field.getInt(null), FrameLayout(context), false)
                // the maps' <fragment>s go, so that the next layout may use the same id
                activity.supportFragmentManager.run { fragments.forEach { beginTransaction().remove(it).commitNow() } }
                null
            } catch (e: Exception) {
                "${field.name}: $e"
            }
        }
        assertEquals(emptyList<String>(), failures)
    }
}
