/*
 * Base RxJava observer that can show a waiting dialog while a request runs and send failures to
 * the owning activity. Subscribing schedules the dialog after an optional delay; the next onNext,
 * onComplete or onError marks it dismissed and closes it if it is showing. The enableLoadingDialog
 * overloads must be chained before subscribing, because showLoading reads their settings in
 * onSubscribe. Subclasses can override the two show methods to handle errors differently.
 */
package ir.nordetor.biyab.Service;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.talrafen.commontools.Activities.BaseActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import ir.nordetor.biyab.R;
import ir.nordetor.biyab.Tools.BiyabUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public abstract class CustomObserver<T> implements Observer<T> {
    BaseActivity baseActivity;
    Context context;
    private Dialog loadingDialog;
    private boolean requestDialog = false;
    private int delay = 0;
    /**
     * Starts true; showLoading clears it, and each later event sets it again, which cancels a
     * dialog still waiting on its delay.
     */
    private boolean dismissed = true;

    public CustomObserver() {

    }

    public CustomObserver(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        context = baseActivity;
    }

    public CustomObserver(Context context) {
        this.context = context;
    }

    public CustomObserver<T> enableLoadingDialog(Context context) {
        return enableLoadingDialog(context, 0);
    }

    public CustomObserver<T> enableLoadingDialog(Context context, int delay) {
        return enableLoadingDialog(context, delay, true);
    }

    public CustomObserver<T> enableLoadingDialog(Context context, int delay, boolean enable) {
        if (enable) {
            this.requestDialog = true;
            this.context = context;
            this.delay = delay;
        }
        return this;
    }

    /**
     * Unlike the other overloads, this one replaces the context even when enable is false,
     * changing where an earlier requested dialog would appear.
     */
    public CustomObserver<T> enableLoadingDialog(Context context, boolean enable) {
        this.context = context;
        if (enable) this.enableLoadingDialog(context, 0);
        return this;
    }

    @Override
    public void onSubscribe(Disposable d) {
        showLoading();
    }

    @Override
    public void onNext(T t) {
        dismisLoading();
    }

    @Override
    public void onComplete() {
        dismisLoading();
    }

    @Override
    public void onError(Throwable e) {
        dismisLoading();
        e.printStackTrace();
        // Only observers built with the BaseActivity constructor report errors; the other
        // constructors leave baseActivity null, so errors are just logged.
        if (baseActivity == null) return;
        if (e instanceof HttpException || e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            showNetworkError(e);
        } else {
            showUnknownError(e);
        }
    }

    // Override this method to adapt other exception catchers
    protected void showUnknownError(Throwable e) {
        if (baseActivity != null)
            baseActivity.showMessage(R.string.unknown_error);
    }

    // Override this method to adapt other exception catchers
    protected void showNetworkError(Throwable e) {
        if (baseActivity != null)
            baseActivity.checkInternetConnection();
    }

    protected synchronized void showLoading() {
        if (!this.requestDialog || context == null) return;

        // new Handler() binds to the calling thread's Looper, so subscription with a loading
        // dialog must happen on a thread that has one.
        Handler handler = new Handler();
        dismissed = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With delay 500 and a response after 200 ms, dismisLoading has already set
                // dismissed, so the dialog is never created.
                if (!dismissed) {
                    if (context != null)
                        loadingDialog = BiyabUtils.INSTANCE.showWaitingDialog(context);
                }
            }
        }, delay);

    }

    protected synchronized void dismisLoading() {
        dismissed = true;
        // Nothing to close when the delay has not elapsed yet or no dialog was requested.
        if (loadingDialog == null) return;
        if (loadingDialog.isShowing())
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
