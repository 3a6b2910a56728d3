/*
 * A frame layout that lets the user drag a child sideways through ViewDragHelper, between 0 and
 * three quarters of the layout's width. Every touch event goes to the helper. On release, the
 * child animates back to the left edge and an intent with action com.handerstarBMS.DATA and extra
 * TYPE=UNLOCK is broadcast. computeScroll drives that return animation frame by frame.
 */
package com.obmemex.scanbeacon;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class DragLayout extends FrameLayout {
    ViewDragHelper dragHelper;
    /**
     * Fraction of dragRange the child has moved, e.g. left 150 with range 300 gives 0.5.
     */
    float dragOffset = 0.0f;
    /**
     * Right limit for the child's left edge, recomputed on every layout; a 400 px wide layout
     * gives (400*3)/4 = 300.
     */
    int dragRange;
    private Context mContext;

    public DragLayout(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.dragRange = ((right - left) * 3) / 4;
    }

    @Override
    public void computeScroll() {
        // True while the settle started in onViewReleased is still moving; posting an invalidate
        // makes the next frame call computeScroll again.
        if (this.dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void init() {
        this.dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child may be captured, so whichever one is under the pointer gets dragged.
                return true;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                final int leftBound = 0;
                // Clamps to [0, dragRange]; with range 300, -20 becomes 0 and 350 becomes 300.
                return Math.min(Math.max(left, leftBound), DragLayout.this.dragRange);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Pinning the top at 0 keeps the drag horizontal only.
                return 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                DragLayout.this.dragOffset = (float) left / DragLayout.this.dragRange;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                Log.e("drag", "view released");
                int finalLeft = 0;
                Log.e("main", "finalLeft=" + DragLayout.this.dragOffset);
                // The target is always left 0, whatever the offset or fling velocity.
                DragLayout.this.dragHelper.settleCapturedViewAt(finalLeft, 0);
                DragLayout.this.postInvalidate();
                DragLayout.this.startBroad();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.dragHelper.processTouchEvent(event);
        // Consuming every event keeps the later moves and the up event going to the helper.
        return true;
    }

    private void startBroad() {
        Intent intent = new Intent("com.handerstarBMS.DATA");
        intent.putExtra("TYPE", "UNLOCK");
        this.mContext.sendBroadcast(intent);
    }
}
