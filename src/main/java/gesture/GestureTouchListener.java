/*
 * Tracks one touch at a time: ACTION_DOWN records where a press starts, and ACTION_UP measures how
 * far it travelled before deciding whether to fire the callback.
 */
package gesture;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recognises a horizontal swipe to the right that starts at the left screen edge (a back swipe).
 * It never consumes the touch, so the view still scrolls and clicks as usual.
 */
public class GestureTouchListener implements View.OnTouchListener {
    /**
     * Edge zone in density-independent pixels, turned into real pixels in the constructor.
     */
    private static final float EDGE_DP = 24f;

    private final float edgeWidth;
    private final int width;
    private final int height;
    private final GestureCallback callback;
    /**
     * -1 marks a press that did not start in the edge zone, so ACTION_UP ignores it.
     */
    private float startX = -1;
    private float startY;

    public GestureTouchListener(Activity activity, int width, int height, GestureCallback callback) {
        this.edgeWidth = EDGE_DP * activity.getResources().getDisplayMetrics().density;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With density 2 the edge is 48 px; on a 1080×1920 screen an up event fires when the
        // finger moved more than 270 px right and less than 192 px vertically.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX() <= edgeWidth ? event.getX() : -1;
            startY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // at least a quarter of the screen across, and less than a tenth of it up or down
            if (startX >= 0 && event.getX() - startX > width / 4f && Math.abs(event.getY() - startY) < height / 10f) {
                callback.onGesture();
            }
            startX = -1;
        }
        return false;
    }
}
