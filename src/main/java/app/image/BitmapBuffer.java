/*
 * Holds one decoded bitmap and its timestamp for reuse. reset clears the bitmap and the inherited
 * flags, time and skip marker, and release hands the buffer back to the decoder that created it.
 */
package app.image;

import android.graphics.Bitmap;

import decoding.OutputBuffer;

public final class BitmapBuffer extends OutputBuffer {
    public Bitmap bitmap;
    public final BitmapDecoder decoder;

    public BitmapBuffer(BitmapDecoder decoder) {
        this.decoder = decoder;
    }

    @Override // OutputBuffer
    public final void reset() {
        this.bitmap = null;
        this.flags = 0;
        this.timeUs = 0L;
        this.shouldBeSkipped = false;
    }

    @Override // OutputBuffer
    public final void release() {
        // The owning decoder takes the buffer back, so a buffer must not be used after release.
        this.decoder.releaseOutputBuffer(this);
    }
}
