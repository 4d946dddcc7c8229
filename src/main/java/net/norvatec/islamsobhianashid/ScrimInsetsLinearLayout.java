/*
 * Paints a scrim drawable over the system-window inset edges, on top of the children.
 * readAttributes loads the drawable and keeps drawing off. fitSystemWindows stores the insets,
 * turns drawing on only when a scrim exists, and schedules a redraw. draw then paints four strips.
 */
package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {

    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads the ScrimInsetsFrameLayout styleable, so one insetForeground attribute serves all
     * three scrim layouts. Drawing stays off until insets arrive.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == a) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // The scroll translation keeps the strips fixed to the visible area. restoreToCount
            // undoes it.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            // The side strips run between the top and bottom strips, so corners are painted once.
            // Example: width 1080, height 1920, top 63, bottom 126, left and right 0 gives
            // (0,0,1080,63), (0,1794,1080,1920) and two empty side strips.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a private copy, so later changes to the passed Rect do not move the strips.
        // Returning true consumes the insets, so children do not apply them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrim) {
            // Lets the drawable's invalidation reach this view. The callback is cleared on detach
            // so the drawable stops referring to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != scrim) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback cb) {
        insetsCallback = cb;
    }
}
