package me.welretor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * A one-pixel vertical line drawn the full height of the view at a given x position (in dp).
 */
public class VerticalLine extends View {
    private final Paint mPaint = new Paint();
    private float mXPos;

    public VerticalLine(Context context) {
        super(context);
    }

    public void setColorRes(int colorRes) {
        mPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setXPos(int xPosDp) {
        mXPos = xPosDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(mXPos, 0, mXPos, getHeight(), mPaint);
    }
}
