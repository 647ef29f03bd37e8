/*
 * Classifies a fling by the total displacement between its two events: it must be more horizontal
 * than vertical, at least 100 pixels across, and at least 100 pixels per second horizontally.
 */
package com.telleto.vivid.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a mostly horizontal fling into onNext (right to left) or onPrevious (left to right); both
 * do nothing unless overridden.
 */
public class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    public void onNext() {
    }

    public void onPrevious() {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims the gesture so the fling that follows reaches this listener.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A missing start or end event leaves no displacement to measure, so the fling is
        // declined.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) < Math.abs(dy) || Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) {
            return false;
        }
        // For example, dx -150, dy 40 and velocityX -300 pass every check, and because dx is
        // leftward the fling calls onNext.
        if (dx < 0) {
            onNext();
        } else {
            onPrevious();
        }
        return true;
    }
}
