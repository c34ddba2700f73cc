package ir.nordetor.biyab.Tools;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;

import ir.nordetor.biyab.Application.Beeyab;

/**
 * Shows a screen over the whole current activity, fading in, with a back-stack entry: it closes
 * with Beeyab.fragmentManagerV4.popBackStack() or back.
 */
public class ChangerFragment {

    public static void replaceFragmentsWithfadeAnimation(final Fragment fragment) {
        // The screens below stay, so the new one must hide them and take their touches.
        fragment.getViewLifecycleOwnerLiveData().observeForever(owner -> {
            View view = fragment.getView();
            if (owner == null || view == null)
                return;
            view.setClickable(true);
            if (view.getBackground() == null)
                view.setBackgroundColor(Color.WHITE);
        });
        Beeyab.fragmentManagerV4.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
