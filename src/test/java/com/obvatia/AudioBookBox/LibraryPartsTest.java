/*
 * Unit tests on separate library parts, each run alone under Robolectric. The parts are the shadow
 * renderer's drawing, Logger's exception text, BatchedLogRequest, the measuring of
 * AspectRatioImageView, the dispatch order in ServiceClient and an in-process MessengerService
 * connection. No test shares state with another.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View.MeasureSpec;

import app.logging.Logger;
import app.service.MessengerService;
import app.service.ServiceClient;
import app.shadow.ShadowRenderer;

import com.google.android.datatransport.cct.f.BatchedLogRequest;
import com.google.android.datatransport.cct.internal.LogRequest;
import com.obvatia.customs.AspectRatioImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * NATIVE graphics mode draws real pixels into the bitmap, so the alpha values can be read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shadowGrowsBoundsAndFadesFromBaseColor() {
        ShadowRenderer renderer = new ShadowRenderer(0xFF112233);
        // The shadow paint keeps the base color's RGB of 0x112233 but uses an alpha of 0x44.
        assertEquals(0x44112233, renderer.getShadowPaint().getColor());
        Bitmap bitmap = Bitmap.createBitmap(10, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF edge = new RectF(0, 20, 10, 40);
        // drawEdge with 20 grows the edge outward by 20 on its top side: the top moves from 20 to
        // 0 and the other sides stay put.
        renderer.drawEdge(canvas, new Matrix(), edge, 20);
        assertEquals(new RectF(0, 0, 10, 40), edge);
        // The alpha fades from about 0 at the outer top to about 0x14 at y 20 and 0x44 at the
        // inner edge, y 39; the delta of 2 allows for rounding.
        assertEquals(0, Color.alpha(bitmap.getPixel(5, 0)), 2);
        assertEquals(0x14, Color.alpha(bitmap.getPixel(5, 20)), 2);
        assertEquals(0x44, Color.alpha(bitmap.getPixel(5, 39)), 2);
        RectF corner = new RectF(0, 0, 20, 20);
        // A corner with radius 5 and a sweep of 90 grows by 5 on every side: (0,0,20,20) becomes
        // (-5,-5,25,25).
        renderer.drawCorner(canvas, new Matrix(), corner, 5, 0, 90);
        assertEquals(new RectF(-5, -5, 25, 25), corner);
        corner = new RectF(0, 0, 20, 20);
        // With a negative sweep of -90, the rectangle is left as it was.
        renderer.drawCorner(canvas, new Matrix(), corner, 5, 0, -90);
        assertEquals(new RectF(0, 0, 20, 20), corner);
    }

    @Test
    public void loggedExceptionTextEndsWithMessage() {
        assertTrue(Logger.getInstance().logException(new IllegalStateException("boom")).endsWith(" Exception : boom"));
        // A null exception still yields text that ends in " Exception : null" rather than failing.
        assertTrue(Logger.getInstance().logException(null).endsWith(" Exception : null"));
    }

    @Test
    public void requestListIsKeptAndEncoderBuilds() {
        List<LogRequest> list = new ArrayList<>();
        // assertSame shows that the list given to create is the same object that getLogRequests
        // returns.
        assertSame(list, BatchedLogRequest.create(list).getLogRequests());
        assertNotNull(BatchedLogRequest.createDataEncoder());
    }

    /**
     * Measures a fresh view, given a ShapeDrawable of the given intrinsic size, with exactly 1080
     * by 1920 offered.
     */
    private static int[] measure(int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(width);
        picture.setIntrinsicHeight(height);
        view.setImageDrawable(picture);
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void imageKeepsAspectRatioWithinOfferedHeight() {
        // A 200x100 picture (2:1) fills the width: 1080 wide and 540 high. A 100x300 picture is
        // capped by the height of 1920, which gives a width of 1920 / 3 = 640.
        assertArrayEquals(new int[] {1080, 540}, measure(200, 100));
        assertArrayEquals(new int[] {640, 1920}, measure(100, 300));
    }

    /** ServiceClient has no way to add callbacks; its list is filled here to check the order. */
    @Test
    @SuppressWarnings("unchecked")
    public void firstCallbackThatHandlesAMessageEndsTheDispatch() throws Exception {
        // The nulls pass no callbacks, preferences or reply handler; only the dispatch is used
        // here.
        ServiceClient client = new com.obvatia.service.PlaybackService(RuntimeEnvironment.getApplication(), null, null, null);
        Field field = ServiceClient.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        List<WeakReference<Handler.Callback>> callbacks = (List<WeakReference<Handler.Callback>>) field.get(client);
        StringBuilder seen = new StringBuilder();
        // The first callback always appends but handles only what 1. The second appends and never
        // handles, because a length is never below 0.
        Handler.Callback first = msg -> seen.append("first ").length() > 0 && msg.what == 1;
        Handler.Callback second = msg -> seen.append("second ").length() < 0;
        // The locals first and second hold strong references, so the weak references stay set
        // during the test.
        callbacks.add(new WeakReference<>(first));
        callbacks.add(new WeakReference<>(second));
        // For what 2, first declines and second runs, giving "first second ". For what 1, first
        // handles it and second is skipped, giving "first ".
        client.dispatchToCallbacks(Message.obtain(null, 2));
        client.dispatchToCallbacks(Message.obtain(null, 1));
        assertEquals("first second first ", seen.toString());
    }

    @Test
    public void imageWithoutPictureTakesTheOfferedSize() {
        // With no drawable set, the view takes the whole offered size, 1080 by 1920.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        assertArrayEquals(new int[] {1080, 1920}, new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()});
    }

    /**
     * Records the what of each message it handles; handleMessage returns add's result, which is
     * true for a list.
     */
    public static class EchoService extends MessengerService {
        final List<Integer> got = new ArrayList<>();
        @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }
        @Override public boolean handleMessage(Message msg) { return got.add(msg.what); }
    }

    @Test
    public void inProcessClientReachesTheMessengerService() {
        EchoService service = Robolectric.setupService(EchoService.class);
        // The client's own handleMessage accepts every reply.
        ServiceClient client = new ServiceClient(RuntimeEnvironment.getApplication(), EchoService.class) {
            @Override public boolean handleMessage(Message msg) { return true; }
        };
        // The client is connected directly with the service's binder instead of through
        // bindService.
        client.onServiceConnected(null, service.onBind(null));
        Host.idle();
        // After idling, the service has received exactly one message, whose what is 1111, sent on
        // connect.
        assertEquals("[1111]", service.got.toString());
    }
}
