/*
 * Pops the top back-stack entry through the application's shared fragment manager.
 */
package ir.nordetor.biyab.Fragment

import android.view.View
import ir.nordetor.biyab.Application.Beeyab

object BackClickListener:View.OnClickListener {
    override fun onClick(view: View?) {
        Beeyab.fragmentManagerV4.popBackStack()

    }
}
