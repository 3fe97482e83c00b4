// Stand-in for Google Maps Android API: the zoom updates the app asks for.
package com.google.android.gms.maps;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomIn() {
        return new CameraUpdate(1, false);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(-1, false);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(zoom, true);
    }
}
