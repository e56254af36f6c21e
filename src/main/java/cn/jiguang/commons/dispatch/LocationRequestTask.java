/*
 * Registers a location listener for one provider on the thread that runs this task, asking for
 * updates at least every 2000 ms with no minimum distance. If registration throws, it opens
 * whatever latch the owner currently holds, so the waiting request stops early instead of timing
 * out.
 */
package cn.jiguang.commons.dispatch;

import android.location.LocationListener;

import androidx.datastore.preferences.protobuf.p_2;

final class LocationRequestTask implements Runnable {
    private final LocationUtils owner;
    private final String provider;
    private final LocationListener listener;

    public LocationRequestTask(LocationUtils owner, String provider, LocationListener listener) {
        this.owner = owner;
        this.provider = provider;
        this.listener = listener;
    }

    @Override public void run() {
        try {
            LocationUtils.getLocationManager(owner).requestLocationUpdates(provider, 2000L, 0f, listener);
            Logger.debug("LocationUtils", "loc:req_registered:" + provider);
        } catch (Throwable e) {
            p_2.w(e, new StringBuilder("loc:req_err:"), "LocationUtils");
            LocationUtils.releaseLatchFor(owner, LocationUtils.getLatchRef(owner).get());
        }
    }
}
