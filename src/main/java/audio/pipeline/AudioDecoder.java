package audio.pipeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.logging.Logger;
import app.audio.frames.AudioFrameSource;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Feeds compressed samples of one audio track from MediaExtractor into MediaCodec and returns at
 * most one decoded PCM buffer per readFrame call.
 */
public class AudioDecoder implements AudioFrameSource {

    private MediaExtractor extractor;

    public int trackIndex = 0;

    public MediaCodec codec;

    private MediaFormat format;

    private ByteBuffer[] inputBuffers;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // set once the end of stream is queued to the codec
    private boolean inputEnded = false;

    @Override
    public byte[] readFrame() {

        // Stays null when no output buffer became ready within the timeout, so null is not only
        // returned at end of stream.
        byte[] frame = null;

        int sampleTrack = extractor.getSampleTrackIndex();

        if ( sampleTrack < 0 && !inputEnded ) {
            // no more samples available: the end of stream is queued once, then the codec's
            // remaining output is drained on this and later calls
            sampleTrack = trackIndex;
        }

        if ( sampleTrack == trackIndex ) {
            // The timeout is in microseconds, so each call waits at most 1 ms for an input buffer.
            int inputIndex = codec.dequeueInputBuffer(1000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                long sampleTime = extractor.getSampleTime();

                // input past 3000 seconds is not decoded, end of stream is signalled instead
                if (sampleTime > 3000 * 1000 * 1000L) {
                    codec.queueInputBuffer( inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
                    Logger.getInstance().logDebug( "sent input EOS" );
                    return null;
                }
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) { // end of stream
                    Logger.getInstance().logDebug( "InputBuffer BUFFER_FLAG_END_OF_STREAM" );
                    codec.queueInputBuffer( inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
                    inputEnded = true;
                } else {
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                    extractor.advance();
                }
            } else {
                Logger.getInstance().logDebug( "input buffer not available" );
                // When no input buffer frees up in time, the current sample stays and is fed on a
                // later call.
            }
        }
        else { // sample from a track other than the decoded one
            Logger.getInstance().logDebug( "Yet another stream" );
        }

        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 1000 );
        switch (outputIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Logger.getInstance().logWarning( "INFO_OUTPUT_BUFFERS_CHANGED" );
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat newFormat = codec.getOutputFormat();
                Logger.getInstance().logWarning( "New format " + newFormat );
                // Recurses so that a format change is followed by a fresh attempt to get data in
                // the same call.
                return readFrame();
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                Logger.getInstance().logWarning( "dequeueOutputBuffer timed out!" );
                break;
            default:
                if ( outputIndex >= 0 ) {
                    ByteBuffer outBuffer = codec.getOutputBuffers() [ outputIndex ];

                    // Restricts the buffer to the valid region reported by the codec before
                    // copying.
                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] data = new byte[bufferInfo.size];
                    outBuffer.get(data); // copy buffer -> bytearray
                    outBuffer.clear();

                    codec.releaseOutputBuffer( outputIndex, true );
                    frame = data;
                } else {
                    Logger.getInstance().logWarning( "Unknown error" );
                }
                break;
        }

        // The buffer that carries the end-of-stream flag is returned, as it may hold the last data;
        // once it is out, null is returned.
        if ( frame == null && ( bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0) {
            Logger.getInstance().logDebug( "OutputBuffer BUFFER_FLAG_END_OF_STREAM" );
            return null;
        }

        return frame;
    }

    @Override
    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Output format is whatever the codec produces; a requested format is ignored.
     */
    @Override
    public void setFormat( MediaFormat format) {
        // does nothing here
    }

    @Override
    public void close() {
        if ( codec != null ) {
            codec.stop();
            codec.release();
        } else {
            Logger.getInstance().logError( "decoder is null" );
        }
        extractor.release();
    }

    /**
     * Selects the first track whose MIME type starts with "audio/". An IOException, or a file
     * without an audio track, is printed and thrown on as an IllegalStateException; otherwise the
     * decoder is returned for chaining.
     */
    public AudioDecoder open( final String uri ) {

        try {
            extractor = new MediaExtractor();

            extractor.setDataSource( uri );

            int numTracks = extractor.getTrackCount();

            for ( int idx = 0; idx < numTracks; ++idx ) {
                // After the break, format holds the chosen audio track's format, which getFormat
                // returns.
                format = extractor.getTrackFormat( idx );

                String mime = format.getString( MediaFormat.KEY_MIME );

                if ( mime.startsWith( "audio/" ) ) {
                    extractor.selectTrack( idx );
                    codec = MediaCodec.createDecoderByType( mime );
                    codec.configure( format, null, null, 0 );
                    trackIndex = idx;
                    break;
                }
            }

            if ( codec == null ) {
                throw new IOException( "no audio track in " + uri );
            }
            codec.start();
            // Fetched once; indexes from dequeueInputBuffer point into this array.
            inputBuffers = codec.getInputBuffers();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException( e );
        }
        return this;
    }

    @Override
    public boolean isEmpty() {
        // getSampleTrackIndex returns -1 once the selected track has no samples left; the codec
        // is done once its output carried the end of stream.
        return extractor.getSampleTrackIndex() <= -1
                && ( bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0;
    }
}
