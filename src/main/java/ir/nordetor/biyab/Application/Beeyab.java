package ir.nordetor.biyab.Application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import ir.nordetor.biyab.Activity.BeeyabBaseActivity;

/**
 * The application: holds the process-wide state the screens share. BeeyabBaseActivity keeps
 * context, currentActivity and fragmentManagerV4 pointing at the activity in front.
 */
public class Beeyab extends Application {

    public static Context context;

    public static BeeyabBaseActivity currentActivity;

    public static FragmentManager fragmentManagerV4;

    public static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        handler = new Handler(Looper.getMainLooper());
    }
}
