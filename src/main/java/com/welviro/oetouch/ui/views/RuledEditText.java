/*
 * Draws horizontal rules behind the text of an EditText, one line height apart starting below the
 * top padding, then lets the EditText draw its text over them.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A multi-line text input drawn like ruled paper: a line under each line of text, down to the
 * bottom of the view.
 */
public class RuledEditText extends EditText {

    private final Paint paint = new Paint();

    public RuledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x40000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        // Rules run to the larger of the view height and the text height; e.g. height 300, 2 lines
        // of 40 and bottom padding 10 give bottom 290, so rules sit every 40 from top padding plus
        // 40 down to 290.
        int bottom = Math.max(getHeight(), getLineCount() * lineHeight) - getPaddingBottom();
        int right = getWidth() - getPaddingRight();
        for (int y = getPaddingTop() + lineHeight; y <= bottom; y += lineHeight) {
            canvas.drawLine(getPaddingLeft(), y, right, y, paint);
        }
        // Drawing the rules first keeps them under the text.
        super.onDraw(canvas);
    }
}
