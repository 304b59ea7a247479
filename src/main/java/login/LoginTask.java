/*
 * Polls in the background for a result flag on the application's pending request map, fills in a
 * failure when none arrives in time, and returns the map as JSON.
 */
package login;

import android.content.Context;
import android.os.AsyncTask;

import com.evlavel.smartq.SmartQApplication;
import com.evlavel.smartq.SmartQUtils;

import java.util.HashMap;

import app.config.ResultCode;

/**
 * Waits for the action dispatched just before it (the request parameters it put on the
 * application) to carry its result, and gives that result as JSON. An action with no result
 * within the wait answers ERROR.
 */
public class LoginTask extends AsyncTask<Void, Void, String> {
    private static final int WAIT_MILLIS = 5000;

    private final SmartQApplication app;

    public LoginTask(Context context, SmartQApplication app) {
        this.app = app;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The map is read once, so the loop watches this object even if the application later
        // swaps in a new one.
        HashMap params = app.pendingRequestParams;
        // Checks every 50 ms, at most 100 times for the 5000 ms limit; a null map skips the wait.
        for (int waited = 0; params != null && params.get("isSuccess") == null && waited < WAIT_MILLIS; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is then treated like a timeout.
                break;
            }
        }
        if (params != null && params.get("isSuccess") == null) {
            SmartQUtils.returnFailure(params, ResultCode.ERROR, app);
        }
        return SmartQUtils.toJson(params);
    }
}
