package app.core;

import android.media.AudioTrack;

public final class TrackEventForwarder extends AudioTrack.StreamEventCallback {
    public final StreamCallbackHost host;

    public TrackEventForwarder(StreamCallbackHost host) {
        this.host = host;
    }

    /**
     * Data requests and tear-downs both send event 2, and presentation end sends event 3.
     */
    public final void onDataRequest(AudioTrack audioTrack, int i) {
        ((AudioOutput) this.host.owner).eventQueue.send(-1, new StreamEvent(2));
    }

    public final void onPresentationEnded(AudioTrack audioTrack) {
        ((AudioOutput) this.host.owner).eventQueue.send(-1, new StreamEvent(3));
    }

    public final void onTearDown(AudioTrack audioTrack) {
        ((AudioOutput) this.host.owner).eventQueue.send(-1, new StreamEvent(2));
    }
}
