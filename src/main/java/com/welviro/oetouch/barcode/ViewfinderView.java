package com.welviro.oetouch.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIUtils;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency outside it, as well as a laser scanner line.
 */
public class ViewfinderView extends View {

    private final int maskColor;
    private final int laserColor;
    private final int boxColor;
    private final Paint paint;
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        maskColor = UIUtils.getColor(context, R.color.viewfinder_mask);
        laserColor = UIUtils.getColor(context, R.color.viewfinder_laser);
        boxColor = UIUtils.getColor(context, R.color.viewfinder_box);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }

        final Rect framingRect = cameraManager.getFramingRect();

        // This stays null until the camera is opened and the framing rects are computed.
        if (framingRect == null) {
            return;
        }

        final int width = getWidth();
        final int height = getHeight();

        // draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        // Mask strips above, left of, right of and below the frame. The right and bottom strips
        // start one pixel past the frame's right and bottom edges.
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, paint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, paint);
        canvas.drawRect(0, framingRect.bottom + 1, width, height, paint);

        // draw the framing box and a "laser scanner" line through the middle
        paint.setColor(boxColor);
        paint.setStyle(Paint.Style.STROKE);
        // The paint is shared, so color, style and width are set again before each shape.
        paint.setStrokeWidth(3);
        canvas.drawRect(framingRect, paint);
        paint.setColor(laserColor);
        paint.setStrokeWidth(1);
        // The line sits at the vertical centre, inset 12 px on each side. For example, top 200 and
        // height 400 give y = 400.
        int scannerLineY = framingRect.height() / 2 + framingRect.top;
        canvas.drawLine(framingRect.left + 12, scannerLineY, framingRect.right - 12, scannerLineY, paint);
    }
}
