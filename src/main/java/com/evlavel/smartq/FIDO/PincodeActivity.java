/*
 * Runs one PIN operation for the account named in the extras. onCreate reads the extras and
 * initialises the SDK user manager, recording duid, and the button sends the typed PIN through
 * processOperation. Registration and authentication fetch a request from the server, hand it to
 * startFido, and post the SDK's returnMessage back to the server. Deregistration checks the PIN
 * alone first, then fetches the server request and runs startFido again. Success closes the screen
 * with RESULT_OK through done; most failures only show a message and leave it open.
 */
package com.evlavel.smartq.FIDO;

import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;

import kr.ac.dit.smartcampus.R;

import org.json.JSONException;
import org.json.JSONObject;

import fidoclient.FidoHelper;

/**
 * 회원의 PIN 등록, 인증, 삭제: the PIN typed in the field is the keypad value.
 */
public class PincodeActivity extends AppCompatActivity {
    /**
     * Sent as the authenticator type in every server request and SDK call, and also passed as the
     * request text for the PIN-only check.
     */
    private String authenticatorType = "PINCODE";

    private SSUserManager userManager;
    /**
     * Device id read from the SDK after a successful SSInit; it stays null when init fails.
     */
    private String duid;
    private String operation, userName, systemId, serverInfo;
    private EditText pinEditText;
    private SSUserManager.SSFidoListener fidoListener;

    /**
     * Common success exit: message, RESULT_OK, then close.
     */
    private void done(String message) {
        FidoHelper.showMessage(getApplicationContext(), message);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Each call registers a new listener, replacing fidoListener, and hands the SDK the server
     * request (responseUAF) and the PIN; the SDK answers on that listener. The callbacks read the
     * operation parameter captured here, which shadows the field.
     */
    void startFido(final String operation, String responseUAF, final String pin) {
        fidoListener = new SSUserManager.SSFidoListener() {
            @Override
            public void authenticationSucceeded(String returnMessage) {
                try {
                    // Registration and authentication: the SDK's returnMessage is the client
                    // response, and the operation counts only once the server accepts it.
                    if (!operation.equalsIgnoreCase("Dereg")) {
                        String result = FidoHelper.sendResponse(serverInfo, operation, returnMessage);
                        int statusCode = new JSONObject(result).getInt("statusCode");
                        // Only server statusCode 1200 ends the screen; any other code is shown as
                        // "<operation> Fail[<code>]" and the screen stays open for another PIN.
                        if (statusCode == 1200) {
                            done(operation + " Success");
                        } else {
                            FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + statusCode + "]");
                        }
                        return;
                    }
                    // Deregistration reads the SDK's own statusCode. 99 follows the PIN-only check
                    // and 0 ends the screen; any other code does nothing.
                    int statusCode = new JSONObject(returnMessage).getInt("statusCode");
                    if (statusCode == 99) {
                        // The PIN is verified: the server's deregistration request comes next.
                        String etriRequest = FidoHelper.buildRequest(operation, userName, "", systemId, authenticatorType, duid, "");
                        String etriResponse = FidoHelper.sendRequest(serverInfo, etriRequest);
                        // An empty server reply is reported as already deregistered, with the code
                        // 99 in the message.
                        if (!etriResponse.isEmpty()) {
                            // Second pass with the server's request; its answer comes back to a
                            // new listener and is handled by this same method.
                            startFido("Dereg", etriResponse, pin);
                        } else {
                            FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + statusCode + "] Already Deregist");
                        }
                    } else if (statusCode == 0) {
                        done(operation + " Success");
                    }
                } catch (JSONException e) {
                    // A reply without a numeric statusCode, from either the server or the SDK,
                    // lands here.
                    FidoHelper.showMessage(getApplicationContext(), operation + " Fail");
                }
            }

            @Override
            public void authenticationFailed(int errorCode, String errorMessage) {
                FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + errorCode + "] => " + errorMessage);
                // Only error codes 200 and 201 close the screen with RESULT_CANCELED; other
                // failures keep it open so the PIN can be retyped.
                if (errorCode == 200 || errorCode == 201) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
        userManager.setFidoListener(fidoListener, this, userName, responseUAF, pin, authenticatorType, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode);
        // The button wired in readIntentExtras calls processOperation, which needs both the extras
        // and the duid from initUserManager; clicks only arrive after onCreate returns, so both
        // are set by then.
        readIntentExtras();
        initUserManager();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is the operation name from the extras, e.g. "Auth".
            actionBar.setTitle(operation);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes without setting a result, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operation = extras.getString("Operation");
            userName = extras.getString("UserName");
            serverInfo = extras.getString("ServerInfo");
            systemId = extras.getString("SystemID");
        }
        // No operation can run without a server address. finish() does not return from this
        // method, so the field and button below are still set up.
        if (serverInfo == null || serverInfo.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        }
        pinEditText = findViewById(R.id.pinCodeEditTxt);
        findViewById(R.id.pinCodeProcBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processOperation(operation);
            }
        });
    }

    protected void initUserManager() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SUPPORT_HTTPCONNECT", true);
            jsonObject.put("SUPPORT_ALGORITHM", "EC");

            userManager = new SSUserManager();
            // A nonzero SSInit result cancels the screen; duid is read only after a zero result.
            if (0 != userManager.SSInit(this, null, jsonObject.toString())) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                duid = userManager.SSGetDUID();
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected void processOperation(final String operation) {
        String pin = pinEditText.getText().toString();
        // An empty PIN is rejected before anything reaches the server or the SDK.
        if (pin.isEmpty()) {
            FidoHelper.showMessage(getApplicationContext(), "Enter PIN");
            return;
        }
        // Deregistration skips the server here and asks it only after the PIN check succeeds.
        if (operation.equalsIgnoreCase("Dereg")) {
            // A request equal to the authenticator name only checks the PIN (statusCode 99).
            startFido(operation, authenticatorType, pin);
            return;
        }
        // Only authentication with MainActivity.transactionEnabled carries transaction text: a
        // fixed test string in URL-safe Base64 without padding or line wraps. Every other case
        // sends an empty string.
        String transaction = operation.equalsIgnoreCase("Auth") && MainActivity.transactionEnabled
                ? Base64.encodeToString("Transaction_Test".getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) : "";
        String etriRequest = FidoHelper.buildRequest(operation, userName, transaction, systemId, authenticatorType, duid, "");
        // An empty reply from sendRequest is treated as a failure, and nothing is passed to the
        // SDK.
        String etriResponse = FidoHelper.sendRequest(serverInfo, etriRequest);
        if (!etriResponse.isEmpty()) {
            startFido(operation, etriResponse, pin);
        } else {
            FidoHelper.showMessage(getApplicationContext(), operation + " Fail");
        }
    }
}
