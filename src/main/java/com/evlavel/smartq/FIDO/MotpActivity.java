/*
 * Registers a mobile OTP for the user with the server and generates OTP codes from the stored
 * secret. registerMotp runs registration in order: the SDK produces a public key,
 * requestRegistrationMessage wraps it into a server request, and requestServerSn sends it and
 * keeps the returned MOTP info and key in fields. The SDK then initialises the MOTP from those
 * values and returns a secret, which is saved under MOTP_SECRET. generateOtp reads that saved
 * secret back, so it depends on an earlier registration, and onCreate must run readIntentExtras
 * and initUserManager before either button is used.
 */
package com.evlavel.smartq.FIDO;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;

import kr.ac.dit.smartcampus.R;

import org.json.JSONException;
import org.json.JSONObject;

import fidoclient.FidoHelper;

public class MotpActivity extends AppCompatActivity implements View.OnClickListener {
    private SSUserManager userManager;
    /**
     * motpInfo and secretKey are set only by requestServerSn and read by registerMotp in the same
     * call chain.
     */
    private String userName, systemId, serverInfo, motpInfo, secretKey;
    private TextView pinEditText;
    private TextView otpTextView;

    /**
     * Shows the SDK's MOTP when the result is SUCCESS, otherwise ERROR; a reply that is not JSON
     * also shows ERROR.
     */
    private void generateOtp(String pin) {
        try {
            String storedSecretKey = FidoHelper.loadPreference(this, "MOTP_SECRET");
            String result = userManager.SSGenerateMotp(pin, storedSecretKey, null);
            Log.d("TEST_LOG", "[generateMOtp] " + result);
            JSONObject jo = new JSONObject(result);
            if (jo.getString("RESULT").equalsIgnoreCase("SUCCESS")) {
                String motp = jo.getString("MOTP");
                otpTextView.setText(motp);
            } else {
                otpTextView.setText("ERROR");
            }
        } catch (JSONException e) {
            otpTextView.setText("ERROR");
        }
    }

    /**
     * Returns an empty string on any failure, which registerMotp treats as a stop; USERDATA is
     * optional and defaults to empty.
     */
    protected String requestRegistrationMessage(String pin) {
        String registrationMessage = "";
        try {
            String result = userManager.SSRegisterMotpPin(null);
            Log.d("TEST_LOG", "[generateRequestMessage] " + result);
            JSONObject jo = new JSONObject(result);
            if (jo.getString("RESULT").equalsIgnoreCase("SUCCESS")) {
                String publicKey = jo.getString("PUBLICKEY");
                String userData = "";
                try {
                    userData = jo.getString("USERDATA");
                } catch (Exception e) {
                }
                registrationMessage = FidoHelper.buildMotpRequest(userName, userData, publicKey, systemId);

            } else {
                String error = jo.getString("ERRORCODE");
            }
        } catch (Exception e) {
            FidoHelper.showMessage(getApplicationContext(), "등록 실패");
        }
        return registrationMessage;
    }

    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userName = extras.getString("UserName");
            serverInfo = extras.getString("ServerInfo");
            systemId = extras.getString("SystemID");
        }
        if (serverInfo == null || serverInfo.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        }
        pinEditText = findViewById(R.id.motpPinEditTxt);
        otpTextView = findViewById(R.id.otpTextView);
        findViewById(R.id.registerMotpBtn).setOnClickListener(this);
        findViewById(R.id.generateMotpBtn).setOnClickListener(this);
    }

    protected void initUserManager() {
        userManager = new SSUserManager();
        // The SDK is initialised with a plain string here rather than a JSON config; a nonzero
        // result cancels the screen.
        int initResult = userManager.SSInit(this, null, "FIDO");
        if (0 != initResult) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
    }

    /**
     * Runs the registration steps in order and returns false at the first empty or failed result.
     * On SDK success it saves the secret, returns RESULT_OK and finishes; on SDK failure it
     * cancels and finishes.
     */
    protected boolean registerMotp(String pin) {
        boolean resultStatus = false;
        try {
            String registrationMessage = requestRegistrationMessage(pin);
            if (registrationMessage.isEmpty()) return false;
            if (!requestServerSn(registrationMessage)) return false;
            if (motpInfo.isEmpty() || secretKey.isEmpty()) return false;

            String result = userManager.SSInitializeMotp(motpInfo, secretKey);
            Log.d("TEST_LOG", "[registerMOtpPin] done");
            JSONObject jo = new JSONObject(result);
            if (jo.getString("RESULT").equalsIgnoreCase("SUCCESS")) {
                resultStatus = true;
                // The secret saved here is the value generateOtp loads later.
                String storedSecretKey = jo.getString("SECRET");
                FidoHelper.savePreference(this, "MOTP_SECRET", storedSecretKey);
                FidoHelper.showMessage(getApplicationContext(), "등록 성공");
                setResult(RESULT_OK);
                finish();
            } else {
                FidoHelper.showMessage(getApplicationContext(), "등록 실패");
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (Exception e) {
            FidoHelper.showMessage(getApplicationContext(), "등록 실패");
        }
        return resultStatus;
    }

    /**
     * Returns true only when the server's JSON reports SUCCESS. A failure reply clears both
     * fields, while an exception leaves them unchanged.
     */
    protected boolean requestServerSn(String registrationMessage) {
        boolean resultStatus = false;
        try {
            String responseMessage = FidoHelper.sendMotpRequest(serverInfo, registrationMessage);
            Log.d("TEST_LOG", "[requestServerServerSN] answered");
            JSONObject jo = new JSONObject(responseMessage);
            if (jo.getString("RESULT").equalsIgnoreCase("SUCCESS")) {
                motpInfo = jo.getString("MOTPINFO");
                secretKey = jo.getString("SKEY");
                resultStatus = true;
            } else {
                motpInfo = "";
                secretKey = "";
                String error = jo.getString("ERRORCODE");
            }
        } catch (Exception e) {
            FidoHelper.showMessage(getApplicationContext(), "등록 실패");
        }
        return resultStatus;
    }

    @Override
    public void onClick(View v) {
        String pin = pinEditText.getText().toString();
        switch (v.getId()) {
            case R.id.registerMotpBtn:
                boolean result = registerMotp(null);
                break;
            case R.id.generateMotpBtn:
                generateOtp(null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first because readIntentExtras looks up its views; SDK init comes
        // after and may finish the screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motp);
        readIntentExtras();
        initUserManager();
    }

}
