package ir.nordetor.biyab.Fragment

import android.view.KeyEvent
import android.view.View

object EnterKeyListener: View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Consume the Enter key press so it does not reach the field
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            return true
        }
        // Every other key, including the Enter release, gets default handling.
        return false
    }
}
