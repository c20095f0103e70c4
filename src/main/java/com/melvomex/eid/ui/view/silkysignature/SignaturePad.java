package com.melvomex.eid.ui.view.silkysignature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvomex.eid.ui.view.silkysignature.geometry.BezierCurve;
import com.melvomex.eid.ui.view.silkysignature.geometry.TimedPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A signature pad: each touch point adds a cubic curve through the points before it (Catmull-Rom
 * control points), drawn into a bitmap with a stroke that thins as the pen speeds up.
 */
public class SignaturePad extends View
{
    private static final float MIN_WIDTH = 3f;
    private static final float MAX_WIDTH = 9f;
    private static final float VELOCITY_WEIGHT = 0.9f;
    private final List<TimedPoint> points = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas canvas;
    private float velocity;
    private float width;

    public SignaturePad(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void clear()
    {
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        TimedPoint point = new TimedPoint().moveTo(event.getX(), event.getY());
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                points.clear();
                velocity = 0;
                width = (MIN_WIDTH + MAX_WIDTH) / 2;
                // Doubled, so the first curve starts at the pen's first point.
                points.add(point);
                add(point);
                return true;
            case MotionEvent.ACTION_UP:
                // Doubled, so the last curve ends at the pen's last point.
                add(point);
                add(point);
                return true;
            case MotionEvent.ACTION_MOVE:
                add(point);
                return true;
            default:
                return false;
        }
    }

    // With four points, draws the curve between the middle two and drops the first.
    private void add(TimedPoint point)
    {
        points.add(point);
        if (points.size() < 4)
        {
            return;
        }
        TimedPoint p0 = points.get(0);
        TimedPoint p1 = points.get(1);
        TimedPoint p2 = points.get(2);
        TimedPoint p3 = points.get(3);
        BezierCurve curve = new BezierCurve().setControlPoints(p1,
                new TimedPoint().moveTo(p1.xPos + (p2.xPos - p0.xPos) / 6, p1.yPos + (p2.yPos - p0.yPos) / 6),
                new TimedPoint().moveTo(p2.xPos - (p3.xPos - p1.xPos) / 6, p2.yPos - (p3.yPos - p1.yPos) / 6), p2);
        float speed = p2.speedTo(p1);
        // Points of one batch share a timestamp: their infinite speed keeps the last one.
        if (!Float.isInfinite(speed))
        {
            velocity = VELOCITY_WEIGHT * speed + (1 - VELOCITY_WEIGHT) * velocity;
        }
        float newWidth = Math.max(MAX_WIDTH / (velocity + 1), MIN_WIDTH);
        draw(curve, width, newWidth);
        width = newWidth;
        points.remove(0);
    }

    // Dots about a pixel apart along the curve, their width going from start to end.
    private void draw(BezierCurve curve, float start, float end)
    {
        int steps = (int) Math.ceil(curve.arcLength()) + 1;
        for (int i = 0; i <= steps; i++)
        {
            float t = i / (float) steps;
            paint.setStrokeWidth(start + (end - start) * t);
            canvas.drawPoint((float) BezierCurve.cubicBezier(t, curve.startPoint.xPos, curve.controlPoint1.xPos, curve.controlPoint2.xPos, curve.endPoint.xPos),
                    (float) BezierCurve.cubicBezier(t, curve.startPoint.yPos, curve.controlPoint1.yPos, curve.controlPoint2.yPos, curve.endPoint.yPos), paint);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
