/*
 * Holds one AMapLocation, given at construction and returned unchanged by getLocation, as a single
 * event object.
 */
package com.ixvabex.imoce;

import com.amap.api.location.AMapLocation;

public class LocationEvent
{
    private AMapLocation    mLocation = null;

    public LocationEvent(final AMapLocation location)
    {
        mLocation = location;
    }

    public AMapLocation getLocation()
    {
        return mLocation;
    }
}
