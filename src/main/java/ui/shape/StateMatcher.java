/*
 * Reports whether a view's drawable state set calls for drawing.
 */
package ui.shape;

final class StateMatcher {
    /** A pressed-like state: enabled, and pressed, focused or hovered. */
    static boolean shouldDraw(int[] stateSet) {
        boolean enabled = false;
        boolean interacted = false;
        // Order in the array does not matter, and an empty array leaves both flags false. Example:
        // {enabled, hovered} gives true, while {pressed} alone gives false.
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused
                    || state == android.R.attr.state_hovered) {
                interacted = true;
            }
        }
        return enabled && interacted;
    }
}
