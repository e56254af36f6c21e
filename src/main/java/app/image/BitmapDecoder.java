/*
 * Turns a whole compressed image held in one input buffer into a bitmap stored in a BitmapBuffer.
 * The base decoder obtains buffers through the create methods and calls decode for each input and
 * output pair. A returned exception reports a failure and a null result reports success. The size
 * limit passed to the bitmap decoding call is either a fixed value or is derived from the display
 * size and the track's tile grid.
 */
package app.image;

import bitmaps.BitmapDecoding;

import checks.Checks;

import decoding.BufferDecoder;
import decoding.DecoderException;
import decoding.InputBuffer;
import decoding.OutputBuffer;

import android.content.Context;
import android.graphics.Point;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.ParsingException;
import media.TrackFormat;

import util.MediaUtil;

public final class BitmapDecoder extends BufferDecoder {
    public final Context context;
    public final int targetSize;

    public BitmapDecoder(Context context) {
        super(new InputBuffer[1], new BitmapBuffer[1]);
        this.context = context;
        // -1 means no fixed limit, so decode derives a limit for each image.
        this.targetSize = -1;
    }

    @Override // BufferDecoder
    public final InputBuffer createInputBuffer() {
        return new InputBuffer(1);
    }

    @Override // BufferDecoder
    public final OutputBuffer createOutputBuffer() {
        return new BitmapBuffer(this);
    }

    @Override // BufferDecoder
    public final DecoderException createException(Throwable th) {
        return new ImageDecodeException("Unexpected decode error", th);
    }

    @Override // BufferDecoder
    public final DecoderException decode(InputBuffer inputBuffer, OutputBuffer outputBuffer, boolean reset) {
        BitmapBuffer bitmapBuffer = (BitmapBuffer) outputBuffer;
        ByteBuffer byteBuffer = inputBuffer.data;
        byteBuffer.getClass();
        // The decode call receives the backing array with remaining() as its length and reads it
        // from index zero. The data must therefore be array-backed with no array offset.
        Checks.checkState(byteBuffer.hasArray());
        Checks.checkArgument(byteBuffer.arrayOffset() == 0);
        try {
            int i = this.targetSize;
            if (i == -1) {
                Context context = this.context;
                if (context != null) {
                    // Size limit follows the display, scaled by the image's tile grid
                    Point displaySize = MediaUtil.getDisplaySize(context);
                    int width = displaySize.x;
                    int height = displaySize.y;
                    TrackFormat format = inputBuffer.format;
                    if (format != null) {
                        int i2 = format.tileColumns;
                        if (i2 != -1) {
                            width *= i2;
                        }
                        int i3 = format.tileRows;
                        if (i3 != -1) {
                            height *= i3;
                        }
                    }
                    // Example: a 1080x1920 display and a format with 2 tile columns and 2 tile
                    // rows give 2160x3840, so the limit is 3840*2-1 = 7679. A value of -1 in
                    // either tile count leaves that side at the display size.
                    i = (Math.max(width, height) * 2) - 1;
                } else {
                    // With no context there is no display to measure, so a fixed limit of 4096
                    // applies.
                    i = 4096;
                }
            }
            bitmapBuffer.bitmap = BitmapDecoding.decode(byteBuffer.remaining(), byteBuffer.array(), i);
        } catch (ParsingException e) {
            // Decode failures are returned wrapped rather than thrown, and the output bitmap is
            // left unchanged.
            return new ImageDecodeException("Could not decode image data with BitmapFactory.", e);
        } catch (IOException e2) {
            return new ImageDecodeException(e2);
        }
        // The output takes the input's presentation time. Returning null tells the base decoder
        // that decoding succeeded.
        bitmapBuffer.timeUs = inputBuffer.timeUs;
        return null;
    }
}
