/*
 * Draws a rounded track, blue when on and gray when off, with a white knob at the matching end;
 * performClick and setSwitchState both change the one state field and call invalidate so that
 * onDraw repaints.
 */
package com.tallator.config;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch for layouts: a tap flips the state, redraws it and tells the listener.
 */
public class SwitchButton extends View {

    public interface OnSwitchChangeListener {
        void onSwitchChanged(SwitchButton view, boolean state);
    }

    private boolean state = false;
    private OnSwitchChangeListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnChangeListener(OnSwitchChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the given state without telling the listener. */
    public void setSwitchState(boolean state) {
        this.state = state;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener runs, so the listener gets the new value.
        state = !state;
        invalidate();
        if (listener != null) {
            listener.onSwitchChanged(this, state);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 56 by 28 dp unless the parent fixes or caps the size; at density 2 that is 112
        // by 56 pixels.
        setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(state ? 0xff33b5e5 : Color.GRAY);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // For a 112 by 56 view, r is 28, so the knob's radius is 25 and its center is at x 84 when
        // on and 28 when off.
        canvas.drawCircle(state ? w - r : r, r, r - 3, paint);
    }
}
