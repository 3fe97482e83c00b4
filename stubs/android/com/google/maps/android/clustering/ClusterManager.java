// Stand-in for android-maps-utils 0.4 clustering: items within 0.01 degrees of each other form a group;
// each camera change puts one marker per group on the map, titled "item:<n>" (n = order added) for a
// single item and "cluster:<size>" for a group; a marker click reaches the item or cluster listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private final Map<Marker, Cluster<T>> markers = new HashMap<Marker, Cluster<T>>();
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void cluster() {
        // Clustering runs at once on the calling thread here, while the library clusters in a
        // background task and draws the markers later.
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        List<T> left = new ArrayList<T>(items);
        while (!left.isEmpty()) {
            final LatLng position = left.get(0).getPosition();
            final List<T> group = new ArrayList<T>();
            for (Iterator<T> it = left.iterator(); it.hasNext();) {
                T item = it.next();
                if (Math.abs(item.getPosition().latitude - position.latitude) < 0.01
                        && Math.abs(item.getPosition().longitude - position.longitude) < 0.01) {
                    group.add(item);
                    it.remove();
                }
            }
            // Any group of two or more becomes one cluster marker here, whereas the library's
            // default renderer shows groups of four or fewer as separate item markers.
            String title = group.size() == 1 ? "item:" + items.indexOf(group.get(0)) : "cluster:" + group.size();
            markers.put(map.addMarker(new MarkerOptions().title(title)), new Cluster<T>() {
                public LatLng getPosition() {
                    return position;
                }

                public Collection<T> getItems() {
                    return group;
                }

                public int getSize() {
                    return group.size();
                }
            });
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = markers.get(marker);
        if (cluster == null) {
            return false;
        }
        if (cluster.getSize() == 1) {
            return clusterItemClickListener != null
                    && clusterItemClickListener.onClusterItemClick(cluster.getItems().iterator().next());
        }
        return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
