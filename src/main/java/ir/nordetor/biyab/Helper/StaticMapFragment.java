/*
 * Hosts a Google map fragment whose inflated map view is placed inside a plain FrameLayout
 * subclass, so the framework receives the wrapper as the fragment's root while getView hands
 * callers the inner map view instead. The wrapper is built on Beeyab.currentActivity rather than
 * the inflater's context, so that field must hold a live activity when the view is created.
 */
package ir.nordetor.biyab.Helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import ir.nordetor.biyab.Application.Beeyab;

public class StaticMapFragment extends SupportMapFragment {

    public View mapView;

    public TouchableWrapper touchView;

    public StaticMapFragment() {
        super();
    }

    public static StaticMapFragment newInstance() {
        return new StaticMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mapView is only assigned here, so getView returns null until onCreateView has run.
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchView = new TouchableWrapper(Beeyab.currentActivity);
        touchView.addView(mapView);
        return touchView;
    }

    @Override
    public View getView() {
        return mapView;
    }

    private OnTouchListener listener;

    public void setOnTouchListener(OnTouchListener listener) {
        this.listener = listener;
    }

    public interface OnTouchListener {
        public abstract void onTouch();
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }
    }
}
