/*
 * Implementations receive the whole intent and act on its data; nothing is returned to the caller.
 */
package handler;

import android.content.Intent;

/**
 * Handles an intent whose data host matches the name it is registered under.
 */
public interface IntentHandler {
    void handle(Intent intent);
}
