// Stand-in for Google Maps Android API: a map that lists its markers as clickable views
// (text and contentDescription = the marker's title) and applies camera moves at once.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final ViewGroup container;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(ViewGroup container) {
        this.container = container;
    }

    public void animateCamera(CameraUpdate update) {
        camera = new CameraPosition(camera.target, update.absolute ? update.zoom : camera.zoom + update.zoom);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        TextView view = new TextView(container.getContext());
        view.setText(options.getTitle());
        view.setContentDescription(options.getTitle());
        final Marker marker = new Marker(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The listener's result is ignored here, while in the library false also lets
                    // the map centre on the marker and open its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        container.addView(view);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
