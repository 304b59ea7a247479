/*
 * Runs a fingerprint registration, authentication or deregistration against a FIDO server, using
 * the user, operation and server passed in the launching intent. onCreate reads the extras, builds
 * the fingerprint dialog and initialises the SDK user manager. The button then calls
 * processOperation, which asks the server for a request message (except for Dereg) and hands it to
 * startFido. startFido installs an SDK listener whose callbacks post the SDK's reply back to the
 * server or, for Dereg, restart the flow with a fresh server request, and finish with RESULT_OK on
 * success. The dialog, duid, authCodeData and serverInfo fields are shared by these steps, so
 * readIntentExtras and initUserManager must run before any button press.
 */
package com.evlavel.smartq.FIDO;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;

import java.util.Timer;
import java.util.TimerTask;

import kr.ac.dit.smartcampus.R;

import org.json.JSONException;
import org.json.JSONObject;

import fidoclient.FidoHelper;

/**
 * 회원의 지문 등록, 인증, 삭제
 */
public class FingerprintActivity extends AppCompatActivity {
    /**
     * Fixed authenticator type sent in every server request and passed to the SDK;
     * processOperation and the Dereg retry in the listener both read it.
     */
    private String authenticatorType = "FINGERPRINT";

    /**
     * SDK handle created in initUserManager; onBackPressed checks it for null before cancelling a
     * scan.
     */
    private SSUserManager userManager;
    /**
     * duid is stored only after a successful SDK init; authCodeData is set only on the Auth path,
     * so Reg and the Dereg retry send whatever value it already holds.
     */
    private String duid, authCodeData;
    private String operation, userName, systemId, serverInfo;
    /**
     * Fingerprint prompt, created in readIntentExtras and shown just before startFido; the success
     * paths set it to null after dismissing, and onBackPressed relies on that.
     */
    private Dialog dialog;
    private TextView statusText;
    private Button authButton;
    private EditText authCodeEditText;
    private SSUserManager.SSFidoListener fidoListener;

    /**
     * Checks device support, then registers a listener with the SDK that runs the fingerprint
     * prompt for the given server message. responseUAF is the server reply from
     * FidoHelper.sendRequest, and the authenticatorType parameter is passed alongside the field of
     * the same name.
     */
    void startFido(final String operation, final String userName, String responseUAF, String authenticatorType) {
        // 0: the device supports FIDO
        boolean supportFido = userManager.SSCheckDevice() == 0;
        if (supportFido) {
            // The callbacks capture the operation and userName arguments, so the Dereg retry,
            // which calls startFido again, installs a new listener with the same values.
            fidoListener = new SSUserManager.SSFidoListener() {
                @Override
                public void authenticationSucceeded(String returnMessage) {
                    // For Reg and Auth, the SDK's message is posted back to the server and the
                    // server's JSON statusCode decides the outcome; Dereg reads the SDK's own JSON
                    // reply instead.
                    if (!operation.equalsIgnoreCase("Dereg")) {
                        String result = FidoHelper.sendResponse(serverInfo, operation, returnMessage);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int statusCode = jsonObject.getInt("statusCode");
                            // Only 1200 counts as success. Reg skips the success toast while Auth
                            // shows it, and both close the dialog and return RESULT_OK to
                            // MainActivity.
                            if (statusCode == 1200) {

                                if (!operation.equalsIgnoreCase("Reg")) {
                                    FidoHelper.showMessage(getApplicationContext(), operation + " Success");
                                }

                                dialog.dismiss();
                                dialog = null;
                                setResult(RESULT_OK);
                                finish();

                            } else {
                                // Any other server status is shown with its code and closes the
                                // dialog, but the activity stays open so the button can be pressed
                                // again.
                                FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + String.valueOf(statusCode) + "]");
                                dialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.getStackTrace();
                            // A reply that is not JSON or has no statusCode is reported as a
                            // failure.
                            FidoHelper.showMessage(getApplicationContext(), operation + " Fail");
                            dialog.dismiss();
                        }
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(returnMessage);
                            int statusCode = jsonObject.getInt("statusCode");

                            // Status 99 fetches a Dereg request from the server and calls
                            // startFido again with it; an empty server reply ends with a failure
                            // message instead.
                            if (statusCode == 99) {
                                final String etriRequest = FidoHelper.buildRequest(operation, userName, "", systemId, FingerprintActivity.this.authenticatorType, duid, authCodeData);
                                String etriResponse = FidoHelper.sendRequest(serverInfo, etriRequest);

                                if (!etriResponse.isEmpty()) {
                                    startFido("Dereg", userName, etriResponse, FingerprintActivity.this.authenticatorType);
                                } else {
                                    FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + String.valueOf(statusCode) + "] Already Deregist");
                                    dialog.dismiss();
                                }

                            } else if (statusCode == 200) {
                                // Status 200 shows a failure with its code; status 0 is the only
                                // Dereg success and returns RESULT_OK. Any other code shows no
                                // message and leaves the dialog open.
                                FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + String.valueOf(statusCode) + "] Change");
                                dialog.dismiss();
                            } else if (statusCode == 0) {
                                dialog.dismiss();
                                dialog = null;
                                FidoHelper.showMessage(getApplicationContext(), operation + " Success");
                                setResult(RESULT_OK);
                                finish();
                            }

                        } catch (JSONException jsone) {
                            jsone.getStackTrace();
                        }
                    }
                }

                @Override
                public void authenticationFailed(int errorCode, final String errorMessage) {

                    // Shows the SDK error in the dialog and restores the hint text one second
                    // later; the Timer runs on a background thread, so the reset is posted to the
                    // view.
                    statusText.setText(errorMessage);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            statusText.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(getApplicationContext().getString(R.string.fingerprint_hint));
                                }
                            });
                        }
                    }, 1000);

                    // Codes 200 and 201 end the screen with RESULT_CANCELED, which MainActivity
                    // reports as "Init fail". Codes 5, 6, 7 and 10 only close the dialog, and any
                    // other code leaves the prompt open for another try.
                    if (errorCode == 200) {
                        FidoHelper.showMessage(getApplicationContext(), "지문 변경 -> 재등록 필요");
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    } else if (errorCode == 201) {
                        FidoHelper.showMessage(getApplicationContext(), "등록 없음 -> 등록 먼저");
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    } else if (errorCode == 5 || errorCode == 6 || errorCode == 7 || errorCode == 10) {
                        // these codes also close the dialog
                        FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + String.valueOf(errorCode) + "] => " + errorMessage);
                        dialog.dismiss();
                    } else {
                        FidoHelper.showMessage(getApplicationContext(), operation + " Fail[" + String.valueOf(errorCode) + "] => " + errorMessage);
                    }
                }
            };
            // Hands the listener, the server message and the authenticator types to the SDK; the
            // outcome arrives only through the listener callbacks.
            userManager.setFidoListener(fidoListener, this, userName, responseUAF, authenticatorType, this.authenticatorType, false);
        } else {
            // No listener is installed, so the dialog that processOperation already showed stays
            // open.
            FidoHelper.showMessage(getApplicationContext(), "FIDO not support");
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels a scan still in progress before leaving; when a success path has nulled the
        // dialog, or it is hidden, no cancel is sent.
        if (dialog != null) {
            if (dialog.isShowing()) {
                if (null != userManager) {
                    userManager.SSCancelFingerprint();
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before readIntentExtras, which looks up the button and the edit
        // text in it.
        setContentView(R.layout.activity_fingerprint);
        readIntentExtras();
        // SDK init runs after the views are wired; a nonzero init result finishes the screen with
        // RESULT_CANCELED.
        initUserManager();

        // toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The title follows the operation extra; an unknown or missing operation keeps the
            // default title.
            if ("Reg".equalsIgnoreCase(operation))
                actionBar.setTitle("등록");
            else if ("Auth".equalsIgnoreCase(operation))
                actionBar.setTitle("인증");
            else if ("Dereg".equalsIgnoreCase(operation))
                actionBar.setTitle("삭제");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes without setting a result, so MainActivity receives
        // RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        // Operation: Reg, Auth, Dereg
        if (extras != null) {
            operation = extras.getString("Operation");
            userName = extras.getString("UserName");
            serverInfo = extras.getString("ServerInfo");
            systemId = extras.getString("SystemID");
        }
        // A missing or empty server address cancels the screen. finish() does not return early, so
        // the dialog and listeners below are still set up.
        if (serverInfo == null || serverInfo.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        }

        // 지문 인식창
        dialog = new Dialog(FingerprintActivity.this, R.style.Dialog);
        dialog.setContentView(R.layout.fingerprint_dlg);
        statusText = dialog.findViewById(R.id.fingerprint_status);
        // The auth-code field belongs to the activity layout, while the status text belongs to the
        // dialog layout.
        authCodeEditText = findViewById(R.id.authCodeEditTxt);

        // 인증버튼 클릭
        authButton = findViewById(R.id.fingerPrintAuthBtn);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click uses the operation and userName fields read from the extras above.
                processOperation(operation, userName);
            }
        });

        dialog.findViewById(R.id.cancelFingerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the SDK scan before hiding the dialog; the dialog field is kept, so the
                // next button press can show it again.
                userManager.SSCancelFingerprint();
                dialog.dismiss();
            }
        });
    }

    protected void initUserManager() {
        try {
            // SDK configuration, passed to SSInit as a JSON string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SUPPORT_HTTPCONNECT", true);
            jsonObject.put("SUPPORT_ALGORITHM", "EC");

            userManager = new SSUserManager();
            // Any nonzero result cancels the screen; only a result of 0 stores the device id used
            // in later requests.
            int initResult = userManager.SSInit(this, null, jsonObject.toString());
            if (0 != initResult) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            } else {
                duid = userManager.SSGetDUID();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Builds and sends the server request for the chosen operation. The dialog is shown and the
     * SDK flow started only when the server returned a non-empty message.
     */
    protected void processOperation(final String operation, final String userName) {
        if (operation.equalsIgnoreCase("Reg")) {
            final String etriRequest = FidoHelper.buildRequest(operation, userName, "", systemId, authenticatorType, duid, authCodeData);
            final String etriResponse = FidoHelper.sendRequest(serverInfo, etriRequest);

            if (!etriResponse.isEmpty()) {
                dialog.show();
                startFido(operation, userName, etriResponse, authenticatorType);
            }
        } else if (operation.equalsIgnoreCase("Auth")) {
            // An empty auth code sends an empty authCodeData. Otherwise the SDK derives it from
            // the code, and a non-SUCCESS or unparsable result keeps the previous value.
            final String authCode = authCodeEditText.getText().toString();
            if (authCode.length() < 1) {
                authCodeData = "";
            } else {
                try {
                    String result = userManager.SSGenerateAuthCodeData(authCode, this.userName, authenticatorType);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("RESULT").equalsIgnoreCase("SUCCESS")) {
                        authCodeData = jsonObject.getString("AUTHCODEDATA");
                    }
                } catch (JSONException e) {
                }
            }

            // When MainActivity's transaction box is checked, a fixed URL-safe Base64 transaction
            // text goes into the request; otherwise an empty string is sent.
            final String etriRequest = FidoHelper.buildRequest(operation, userName, MainActivity.transactionEnabled ? Base64.encodeToString("Transaction_Test".getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) : "", systemId, authenticatorType, duid, authCodeData);
            final String etriResponse = FidoHelper.sendRequest(serverInfo, etriRequest);

            if (!etriResponse.isEmpty()) {
                dialog.show();
                startFido(operation, userName, etriResponse, authenticatorType);
            }
        } else if (operation.equalsIgnoreCase("Dereg")) {
            dialog.show();
            // Dereg sends nothing to the server here and starts the SDK directly; the server
            // request is made from the listener when the SDK answers with status 99.
            startFido(operation, userName, authenticatorType, authenticatorType);
        }
    }

}
