// Stand-in for Google Maps Android API: what a new marker shows.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
