package audio.pipeline;

import android.media.MediaFormat;
import android.os.Environment;

import app.audio.frames.AudioFrameSource;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Mixes all sources by summing 16-bit little-endian samples with clamping into one shared 32 KiB
 * buffer; a shorter mix is returned as a copy of its length.
 */
public class AudioMixer implements AudioFrameSource {

    private static final String tomCatPath = Environment.getExternalStorageDirectory() +
            "/TomCat-Mr_Smith-2055290520.mp3";

    private static final String barabanPath = Environment.getExternalStorageDirectory() +
            "/baraban.mp3";

    private static final String dogsPath = Environment.getExternalStorageDirectory() +
            "/dogs.mp3";

    private List< DelayedSource > sources = new LinkedList<>();

    private final byte[] mixBuffer = new byte[ 32 * 1024 ];

    @Override
    public byte[] readFrame() {

        // The mix covers the longest non-null frame, at most 32 KiB, and is returned at that
        // length; a shorter frame adds nothing past its end.
        int maxLength = 0;
        byte[][] buffers = new byte[ sources.size() ][];

        int bufferCount = 0;
        for ( int idx = 0; idx < sources.size(); ++idx ) {

            DelayedSource ds = sources.get( idx );
            byte[] frame = ds.readFrame();

            if ( frame != null ) {
                if ( frame.length > maxLength ) {
                    maxLength = frame.length;
                }

                buffers[ bufferCount++ ] = frame;
            }
        }

        if ( bufferCount != 0 ) {
            int accum;
            for ( int jdx = 0 ; jdx < maxLength; jdx += 2 ) {
                accum = 0;

                for ( int kdx = 0; kdx < bufferCount; ++kdx ) {
                    if ( jdx + 1 < buffers[kdx].length ) {
                        accum += (short) (( buffers[kdx][ jdx + 1 ] & 0xff ) << 8 |
                                (buffers[kdx][ jdx ] & 0xff));
                    }
                }

                // accum is an int, so summing several shorts cannot overflow; the result is
                // clamped to the short range instead of wrapping.
                if ( accum > Short.MAX_VALUE ) { accum = Short.MAX_VALUE; }
                if ( accum < Short.MIN_VALUE ) { accum = Short.MIN_VALUE; }

                mixBuffer[ jdx ] = ( byte )( accum & 0xff );
                mixBuffer[ jdx + 1 ] = (byte)(( accum & 0xff00 ) >> 8 );
            }

            return maxLength == mixBuffer.length ? mixBuffer : Arrays.copyOf( mixBuffer, maxLength );
        } else {
            // check if all are empty
            for ( DelayedSource ds : sources ) {
                if ( !ds.isEmpty() ) {
                    // we still have content left but it is
                    // just not available, so feed in silence
                    Arrays.fill( mixBuffer, ( byte ) 0 );
                    return mixBuffer;
                }
            }
        }

        // nothing is available, thus done
        return null;
    }

    @Override
    public MediaFormat getFormat() {
        // assume all formats are equal
        return sources.get( 0 ).getFormat();
    }

    @Override
    public void setFormat( MediaFormat format ) {
        // assume all formats are equal
        for ( DelayedSource source : sources ) {
            source.setFormat( format );
        }
    }

    @Override
    public void close() {
        for ( DelayedSource source : sources ) {
            source.close();
        }
    }

    @Override
    public boolean isEmpty() {
        // the mixer never reports itself as empty
        return false;
    }

    public void addSource( DelayedSource source ) {
        sources.add( source );
    }
}
