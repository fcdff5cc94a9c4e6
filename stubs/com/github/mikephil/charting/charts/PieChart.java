// Stands in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart, not served): a View
// that keeps its PieData and draws its slices (from the rotation angle, over the max angle, with
// the hole and extra offsets). Labels, legend, description, centre text, the transparent circle,
// touch and animation are not drawn or run by this stand-in; their setters keep nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private float rotationAngle = 270f;
    private float maxAngle = 360f;
    private boolean drawHole = true;
    private boolean drawSlicesUnderHole;
    private float holeRadius = 50f;
    private int holeColor = 0xFFFFFFFF;
    private final float[] extraOffsets = new float[4];

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Degrees clockwise from 3 o'clock where the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** Degrees that all slices together cover. */
    public void setMaxAngle(float angle) {
        maxAngle = angle;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setDrawSlicesUnderHole(boolean enabled) {
        drawSlicesUnderHole = enabled;
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** Space in dp kept free around the pie (negative values enlarge it). */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDescription(String description) {
    }

    public void setCenterText(CharSequence text) {
    }

    public void setCenterTextTypeface(Typeface typeface) {
    }

    public void setCenterTextOffset(float x, float y) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setNoDataText(String text) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
    }

    public void setEntryLabelTypeface(Typeface typeface) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    /** Draws the final state at once. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this view draws nothing, while the library draws its no-data text, the text
        // that setNoDataText sets.
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getValue(i);
        }
        if (total <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + extraOffsets[0] * density, top = getPaddingTop() + extraOffsets[1] * density;
        float right = getWidth() - getPaddingRight() - extraOffsets[2] * density;
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3] * density;
        float radius = Math.min(right - left, bottom - top) / 2;
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        // Without a hole, or with slices under it, slices are wedges; otherwise rings around it.
        boolean wedges = !drawHole || drawSlicesUnderHole;
        float ringWidth = radius * (1 - holeRadius / 100);
        float inset = wedges ? 0 : ringWidth / 2;
        RectF oval = new RectF(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset);
        paint.setStyle(wedges ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getValue(i) / total * maxAngle;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, wedges, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100, paint);
        }
    }
}
