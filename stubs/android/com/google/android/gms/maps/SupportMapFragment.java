// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (an androidx Fragment), whose
// real play-services-maps needs Google Play services on the device (absent under Robolectric, so
// getMapAsync would never answer). Its view is a plain FrameLayout that draws nothing; getMapAsync
// answers on the main thread (posted to the main looper) once that view exists, always with the same
// GoogleMap, whose projection uses this view's size.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private View mapView;
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        if (map != null) {
            map.setView(mapView);
        }
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : ready) {
            answer(callback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
        if (map != null) {
            map.setView(null);
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            waiting.add(callback);
        } else {
            answer(callback);
        }
    }

    private void answer(final OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (map == null) {
                map = new GoogleMap(mapView);
            }
            callback.onMapReady(map);
        });
    }
}
