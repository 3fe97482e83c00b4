// Stand-in for Google Maps Android API: a zoom change made by CameraUpdateFactory.
package com.google.android.gms.maps;

public final class CameraUpdate {
    final float zoom;
    final boolean absolute;

    CameraUpdate(float zoom, boolean absolute) {
        this.zoom = zoom;
        this.absolute = absolute;
    }
}
