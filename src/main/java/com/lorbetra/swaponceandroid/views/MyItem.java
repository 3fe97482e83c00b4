/*
 * Immutable point for the maps clustering library, giving its position through ClusterItem and
 * carrying an index and name.
 */
package com.lorbetra.swaponceandroid.views;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyItem implements ClusterItem
{
    private final LatLng mlLatLng;
    private final int mIndex;
    private final String mName;

    public MyItem(double lat,double lng, int pos, String name)
    {
        mIndex = pos;
        mName = name;
        // Built once here, so getPosition returns the same LatLng on every call.
        mlLatLng = new LatLng(lat,lng);
    }

    @Override
    public LatLng getPosition()
    {
        return mlLatLng;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public String getName()
    {
        return mName;
    }
}
