/*
 * Callback run by GestureTouchListener each time it recognises a completed edge swipe.
 */
package gesture;

/**
 * Called when GestureTouchListener recognises its gesture.
 */
public interface GestureCallback {
    void onGesture();
}
