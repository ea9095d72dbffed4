package audio.pipeline;

import android.media.MediaFormat;
import android.util.Log;

import app.logging.Logger;
import app.audio.frames.AudioFrameSource;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Resamples by an integer ratio, treating 4 bytes as one sample frame. Regroups data into fixed 32
 * KiB output frames, the last one shorter, and can fade in at the start and out at the end.
 */
public class SampleRateConverter implements AudioFrameSource {

    public enum FadeMode {
        NONE,
        FADE
    }

    private LinkedList< byte[] > chunks = new LinkedList< byte[] >();

    private final AudioFrameSource source;

    // data stored here from which the output buffer is taken
    private final byte[] outBuffer = new byte[ 32 * 1024 ];

    private FadeMode mode = FadeMode.NONE;

    private boolean fadeStarted = false;

    private int fadeLength;

    // ratio between the source and target sample rates, positive when downsampling,
    // negative when upsampling
    private int rateRatio = 0;

    public SampleRateConverter( final AudioFrameSource source ) {
        this.source = source;
    }

    private int bufferedSize() {
        int bufferedSize = 0;

        for ( byte[] data : chunks ) {
            bufferedSize += data.length;
        }

        return bufferedSize;
    }

    /**
     * With fading, one output frame plus fadeLength bytes must be buffered before the first drain,
     * so the fade-in span is present.
     */
    private int threshold() {
        int threshold = outBuffer.length;

        // if using fading, keep the extra threshold
        if ( mode == FadeMode.FADE ) {
            threshold += fadeLength;
        }

        return threshold;
    }

    /**
     * Copies chunks in order until outBuffer is full and returns the byte count. Example: chunks
     * of 20 KiB and 20 KiB copy all of the first and 12 KiB of the second, leaving an 8 KiB chunk.
     */
    private int drainBuffer() {
        int bytesWritten = 0;
        int chunkCount = chunks.size();

        for ( int idx = 0; idx < chunkCount; ++idx ) {

            byte[] chunk = chunks.get( idx );

            if ( bytesWritten + chunk.length <= outBuffer.length ) {
                System.arraycopy( chunk, 0, outBuffer, bytesWritten, chunk.length );
                bytesWritten += chunk.length;
            } else {
                // instead, partial
                int partialLength = outBuffer.length - bytesWritten;

                System.arraycopy(chunk, 0, outBuffer, bytesWritten, partialLength );
                bytesWritten += partialLength;

                // retain the rest
                int remainingLen = chunk.length - partialLength;
                byte[] remaining = new byte[ remainingLen ];
                System.arraycopy( chunk, partialLength, remaining, 0, remainingLen );

                // clear processed
                for ( int jdx = 0; jdx < idx; ++jdx ) {
                    // After the idx fully copied chunks are removed, the split chunk sits at index
                    // 0 and is replaced by its uncopied tail.
                    chunks.removeFirst();
                }

                // also remove the partial chunk leaving just the
                // new chunk to be read for next time
                chunks.set( 0, remaining);

                return outBuffer.length;
            }
        }

        // Everything fit; bytes past bytesWritten keep earlier contents of outBuffer.
        chunks.clear();
        return bytesWritten;
    }

    private void applyFadeIn() {

        int len = 0;
        float gain = 0;

        int chunkCount = chunks.size();

        outer:
        for ( int cidx = 0; cidx < chunkCount; ++cidx ) {
            byte[] chunk = chunks.get( cidx );

            // iterate in steps of two since 16 bit pcm is coming here
            // also the pcm is LE, so modify lower byte first
            for (int byteIdx = 0; byteIdx < chunk.length - 1; byteIdx += 2 ) {

                short sample = (short) (( chunk[ byteIdx + 1 ] & 0xff ) << 8 | (chunk[ byteIdx ] & 0xff ));
                // The compound assignment narrows the float product back to short.
                sample *= gain; // apply linear factor

                chunk[ byteIdx ] = (byte)( sample & 0xff );
                chunk[ byteIdx + 1 ] = (byte)(( sample & 0xff00 ) >> 8 );

                // Gain rises by 1/(fadeLength/2) per 16-bit sample. Example: fadeLength 8 gives
                // gains 0, 0.25, 0.5, 0.75 over four samples.
                gain += ( 1f / ( fadeLength / 2 ));
                len += 2; // total chunk length processed

                if ( len >= fadeLength ) {
                    Log.i( "", "" );
                    break outer;
                }
            }
        }
    }

    private void applyFadeOut() {
        int len = 0;
        float gain = 0;

        int chunkCount = chunks.size();

        // Walks backwards from the last byte, so gain 0 lands on the final sample and rises toward
        // earlier data.
        outer:
        for ( int cidx = chunkCount - 1; cidx >= 0; --cidx ) {
            byte[] chunk = chunks.get( cidx );

            // iterate in steps of two since 16 bit pcm is coming here
            for ( int byteIdx = chunk.length - 1; byteIdx > 0; byteIdx -= 2 ) {
                // Walking backwards, byteIdx is the high byte and byteIdx - 1 the low byte.
                short sample = (short) (( chunk[ byteIdx ] & 0xff ) << 8 | chunk[ byteIdx - 1 ] & 0xff );
                sample *= gain; // apply linear factor
                chunk[ byteIdx - 1 ] = (byte)( sample & 0xff );
                chunk[ byteIdx ] = (byte)(( sample & 0xff00 ) >> 8 );
                gain += ( 1f / ( fadeLength / 2 ));
                len += 2;

                if ( len >= fadeLength ) {
                    Log.i( "", "" );
                    break outer;
                }
            }
        }
    }

    @Override
    public byte[] readFrame() {

        // Upsampling buffers more than one output frame per source read; a full one still
        // buffered goes out before the source is read again, so the buffer does not keep growing.
        if ( bufferedSize() >= threshold() ) {
            drainBuffer();
            return outBuffer;
        }

        byte[] data = source.readFrame();

        if ( data != null ) {

            // resample as appropriate by dropping or repeating samples
            if ( rateRatio != 0 ) {
                byte[] rsData;

                int jdx;
                int idx;
                int dataLen = data.length;

                // Downsampling keeps one 4-byte frame out of every rateRatio. Example: ratio 2
                // turns 8 input bytes into 4, keeping frame 0; a last, shorter group of frames
                // keeps its first frame too, so ratio 3 turns 16 input bytes into 8.
                if ( rateRatio > 0 ) {

                    rsData = new byte[ ( dataLen + 4 * rateRatio - 1 ) / ( 4 * rateRatio ) * 4 ];

                    for ( idx = 0; idx < 4; ++idx ) {
                        jdx = idx;
                        int kdx = idx;
                        while ( jdx < data.length ) {
                            rsData[ kdx ] = data[ jdx ];
                            jdx += 4 * rateRatio;
                            kdx += 4;
                        }
                    }

                } else { // as it is negative

                    // Upsampling makes the output -rateRatio times as long as the input.
                    rsData = new byte[ -rateRatio * dataLen ];

                    for (idx = 0; idx < 4; ++idx ) // 0, 1, 2, 3
                        for ( jdx = 0; jdx < -rateRatio; ++jdx ) {
                        int pos = idx + 4 * jdx;
                        int kdx = idx;
                        while ( kdx < data.length ) {
                            rsData[ pos ] = data[ kdx ];
                            kdx += 4;
                            pos += 4 * -rateRatio;
                        }
                    }
                }

                data = rsData;
            }

            // A frame of exactly 32 KiB with nothing buffered and no fading is returned without
            // copying.
            if ( data.length == outBuffer.length && chunks.size() == 0 ) {
                if ( mode == FadeMode.NONE ) {
                    return data; // no processing needed
                }
            }

            chunks.add( data );

            // wait until have more than the buffer
            if ( bufferedSize() >= threshold() ) {

                // Fade-in is applied once, on the first drain only.
                if ( !fadeStarted ) {
                    fadeStarted = true;

                    // apply fade-in
                    if ( mode == FadeMode.FADE ) {
                        applyFadeIn();
                    }
                }

                drainBuffer();
                return outBuffer;
            } else {
                // Recursion depth equals the number of source reads needed to reach the threshold.
                return readFrame(); // call again to read the next chunk
            }

        } else { // flush what is available

            // apply the fade-out to the remaining data
            if ( mode == FadeMode.FADE ) {
                applyFadeOut();
            }

            // empty the buffer here
            int written = drainBuffer();
            // A shorter remainder is returned as a frame of its own length; null once nothing is left.
            if ( written != outBuffer.length ) {
                return written > 0 ? Arrays.copyOf( outBuffer, written ) : null;
            }
        }

        return outBuffer;
    }

    @Override
    public MediaFormat getFormat() {
        return source.getFormat();
    }

    @Override
    public void setFormat( MediaFormat format ) {

        // derive the rate ratio from the source and target sample rates
        if ( getFormat() != null && format != null ) {

            // Integer ratio: 44100 to 22050 gives 2, and 22050 to 48000 gives -2. Equal rates
            // leave rateRatio unchanged.
            int srcRate = getFormat().getInteger( MediaFormat.KEY_SAMPLE_RATE );
            int dstRate = format.getInteger( MediaFormat.KEY_SAMPLE_RATE );

            if ( srcRate != dstRate ) {

                if ( srcRate > dstRate ) {
                    rateRatio = srcRate / dstRate;
                } else {
                    rateRatio = -dstRate / srcRate;
                }
            }
        } else {
            Logger.getInstance().logError("mediaformat is null");
        }
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public boolean isEmpty() {
        return source.isEmpty(); // as from the source
    }
}
