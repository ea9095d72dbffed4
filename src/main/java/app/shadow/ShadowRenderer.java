package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import lib.ui.color.AlphaColor;

/**
 * Draws shadow corners and edges with gradients. The static color and position arrays are
 * rewritten on every draw and shared by all instances, so draws from different instances must not
 * overlap.
 */
public class ShadowRenderer {

    // The color at the start of the shadow gradient; also the color of the shadow paint.
    private int startColor;
    // The color used in the middle stop of the shadow.
    private int midColor;
    /**
     * Fully transparent form of the base color; the outer stop of every gradient.
     */
    private int endColor;

    // Reusable objects for shadow drawing.
    private final Paint cornerPaint;
    private final Path path = new Path();
    private final Paint edgePaint;

    // Positions for drawing shadows.
    private static final float[] radialPositions = new float[]{0f, 0f, .5f, 1f};
    private static final float[] linearPositions = new float[]{0f, .5f, 1f};

    // Colors used for drawing shadow.
    private static final int[] radialColors = new int[4];
    private static final int[] linearColors = new int[3];
    private Paint erasePaint = new Paint();
    private final Paint shadowPaint;

    /**
     * Uses black as the base color.
     */
    public ShadowRenderer() {
        this(Color.BLACK);
    }
    public ShadowRenderer(int shadowColor) {
        shadowPaint = new Paint();
        setBaseColor(shadowColor);

        erasePaint.setColor(Color.TRANSPARENT);

        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        edgePaint = new Paint(cornerPaint);
    }
    /**
     * A negative sweep draws the arc as given, with reversed colors and no clipping. A positive
     * sweep first records the wedge, grows the bounds by cornerOffset and clips the wedge out.
     * Either way shadowBounds is changed in place for the caller.
     */
    public void drawCorner(Canvas canvas, Matrix matrix, RectF shadowBounds, int cornerOffset, float angle, float sweep) {
        boolean drawInverseArc = sweep < 0;
        final Path shadowPath = path;

        if (drawInverseArc) {
            radialColors[0] = 0;
            radialColors[1] = endColor;
            radialColors[2] = midColor;
            radialColors[3] = startColor;
        } else {
            // Reset the path for building the shadow, then build the shadow to draw.
            shadowPath.rewind();
            shadowPath.moveTo(shadowBounds.centerX(), shadowBounds.centerY());

            shadowPath.arcTo(shadowBounds, angle, sweep);
            shadowPath.close();

            float offset = -cornerOffset;
            // A negative inset grows every side. For example, 20-wide bounds with cornerOffset 5
            // become 30 wide.
            shadowBounds.inset(offset, offset);

            radialColors[0] = 0;
            radialColors[1] = startColor;
            radialColors[2] = midColor;
            radialColors[3] = endColor;
        }

        final float radius = shadowBounds.width() / 2f;
        // A zero or negative radius would divide by zero below, so nothing is drawn.
        if (radius <= 0f) {
            return;
        }

        // The gradient stays transparent from the center to startRatio, then fades through the
        // three colors. For example, radius 15 and offset 5 give startRatio 0.667 and a middle
        // stop at 0.833.
        float startRatio = 1f - (cornerOffset / radius);
        radialPositions[1] = startRatio;
        radialPositions[2] = startRatio + ((1f - startRatio) / 2f); // Half way between the start ratio and the edge.

        cornerPaint.setShader(new RadialGradient(shadowBounds.centerX(), shadowBounds.centerY(), radius,
                radialColors, radialPositions, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);

        if (!drawInverseArc) {
            // Keep the shadow out of the arc area itself.
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);

            canvas.drawPath(shadowPath, erasePaint);
        }

        // useCenter true makes the arc a filled wedge out to the center, not just a band.
        canvas.drawArc(shadowBounds, angle, sweep, true, cornerPaint);
        canvas.restore();
    }

    // Draws a linear shadow gradient over the given bounds, transformed by the matrix.
    public void drawEdge(Canvas canvas, Matrix matrix, RectF shadowBounds, int edgeOffset) {
        // Extend the bounds upward by the edge offset.
        shadowBounds.bottom += edgeOffset;
        shadowBounds.offset(0, -edgeOffset);

        // The gradient runs from transparent at the top to startColor at the bottom, so the shadow
        // is strongest along the bottom edge. The matrix turns it to face any side.
        linearColors[0] = endColor;
        linearColors[1] = midColor;
        linearColors[2] = startColor;

        edgePaint.setShader(new LinearGradient(shadowBounds.left, shadowBounds.top, shadowBounds.left,
                shadowBounds.bottom, linearColors, linearPositions, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);

        canvas.drawRect(shadowBounds, edgePaint);
        canvas.restore();
    }

    public Paint getShadowPaint() {
        return shadowPaint;
    }

    /**
     * Derives the three gradient stops from one color at alphas 0x44, 0x14 and 0. shadowPaint
     * always follows startColor.
     */
    public void setBaseColor(int color) {
        int startAlpha = 0x44;
        int midAlpha = 0x14;

        startColor = AlphaColor.withAlpha(color, startAlpha);
        midColor = AlphaColor.withAlpha(color, midAlpha);
        endColor = AlphaColor.withAlpha(color, 0);
        shadowPaint.setColor(startColor);
    }
}
