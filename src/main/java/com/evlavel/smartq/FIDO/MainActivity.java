/*
 * Home screen that collects the FIDO server address, system id, user name and operation, then
 * launches the PIN, fingerprint or MOTP screen with those values as intent extras. onClick checks
 * the user name and operation choice, launchActivity maps each button to an activity, and
 * onActivityResult reports a cancelled result. The transaction check box drives the static
 * transactionEnabled flag, which FingerprintActivity reads, and onResume clears it on every
 * return. On start the screen also shows whether automatic time is on and displays the hash of the
 * signing certificate.
 */
package com.evlavel.smartq.FIDO;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import kr.ac.dit.smartcampus.R;

import fidoclient.FidoHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Default server address; it is put into the server field and used whenever that field is left
     * empty.
     */
    String serverUrl = "http://fido.example:28080/stonepass";

    // FIDO SERVER SYSTEM ID
    String systemId = "20191018";

    EditText fidoServerEditText;
    EditText userNameEditText;
    EditText systemIdEditText;
    Context context;
    RadioButton registerRadio, authenticateRadio, deregisterRadio;
    /**
     * Static so that FingerprintActivity can read it; the check box sets it and onResume resets it
     * to false.
     */
    public static boolean transactionEnabled;

    CheckBox transactionCheckBox;

    /**
     * The same request code is used for every launch, so onActivityResult cannot tell which screen
     * returned.
     */
    private int requestCode = 100;

    /**
     * Returns true only when the global AUTO_TIME setting equals 1; a missing setting counts as
     * manual.
     */
    private boolean isAutoTimeEnabled() {
        try {
            if (Settings.Global.getInt(getContentResolver(),
                    Settings.Global.AUTO_TIME) == 1)
                return true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Computes a SHA-1 digest of the first signing certificate's encoding and Base64-encodes it
     * without padding or line breaks, after the android:apk-key-hash: prefix. Any exception
     * returns null.
     */
    String getAppKeyHash(PackageInfo packageInfo) {
        String keyHash = "";
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            Certificate certificate = CertificateFactory.getInstance("X509").generateCertificate(byteArrayInputStream);
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(certificate.getEncoded());
            keyHash = "android:apk-key-hash:" + Base64.encodeToString(sha1.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return keyHash;
    }

    /**
     * 라디오 버튼별 동작
     */
    public String getSelectedOperation() {
        // Returns null when no radio button is checked; the PIN and fingerprint buttons refuse to
        // launch in that case.
        String selectedOperation = null;
        if (registerRadio.isChecked()) {
            selectedOperation = "Reg";
        } else if (authenticateRadio.isChecked()) {
            selectedOperation = "Auth";
        } else if (deregisterRadio.isChecked()) {
            selectedOperation = "Dereg";
        }
        return selectedOperation;
    }

    public void initViews() {
        fidoServerEditText = findViewById(R.id.fidoSvrEditTxt);
        systemIdEditText = findViewById(R.id.fidoSvrSystemIDEditTxt);
        userNameEditText = findViewById(R.id.userNameEditTxt);
        transactionCheckBox = findViewById(R.id.transaction_CB);
        registerRadio = findViewById(R.id.regRadioBtn);
        authenticateRadio = findViewById(R.id.authRadioBtn);
        deregisterRadio = findViewById(R.id.deregRadioBtn);

        findViewById(R.id.pinProcBtn).setOnClickListener(this);
        findViewById(R.id.fingerprintProcBtn).setOnClickListener(this);
        findViewById(R.id.motpProcBtn).setOnClickListener(this);
        transactionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    Log.d("TEST_LOG", "Transaction Check");
                    transactionEnabled = true;
                } else if (isChecked == false) {
                    Log.d("TEST_LOG", "Transaction Uncheck");
                    transactionEnabled = false;
                }
            }
        });

        // Set default fido server
        fidoServerEditText.setText(serverUrl);
        systemIdEditText.setText(systemId);

    }

    /**
     * FIDO 인증 진행
     * <p>
     * 1. 서브 액티비티 실행
     * 2. 지문인증 실행
     * 3. 서브 액티비티 결과 확인
     *
     * @param type: 1=pin, 2=fp, 3=otp
     * @param serverInfo: FIDO 서버 주소 정보
     * @param operation: FIDO 기능
     * @param userName: 아이디
     *
     */
    public void launchActivity(int type, String serverInfo, String operation, String userName) {
        // Type 1 opens the PIN screen, 2 the fingerprint screen and 3 the MOTP screen; any other
        // value returns without launching.
        Class<?> activityClass = null;
        if (type == 1) {
            activityClass = PincodeActivity.class;
        } else if (type == 2) {
            activityClass = FingerprintActivity.class;
        } else if (type == 3) {
            activityClass = MotpActivity.class;
        } else {
            return;
        }

        Intent intent = new Intent(this, activityClass);
        Bundle bundle = new Bundle();
        // These extra keys must match the ones each screen reads in readIntentExtras; the system
        // id is read from its field at launch time.
        bundle.putString("Operation", operation);
        bundle.putString("UserName", userName);
        bundle.putString("ServerInfo", serverInfo);
        bundle.putString("SystemID", systemIdEditText.getText().toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a cancelled result from this request code shows a message; RESULT_OK returns
            // silently.
            if (requestCode == this.requestCode && resultCode == RESULT_CANCELED) {
                FidoHelper.showMessage(this, "Init fail");
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onClick(View v) {
        String userName = userNameEditText.getText().toString();
        String serverInfo = fidoServerEditText.getText().toString();
        // An empty server field falls back to the default address, and an empty user name stops
        // before any screen is launched.
        if (serverInfo.isEmpty()) {
            serverInfo = serverUrl;
        }
        // Overwrites the default system id with the field text, even when the field is empty.
        systemId = systemIdEditText.getText().toString();

        if (userName.isEmpty()) {
            FidoHelper.showMessage(this, "Enter USER");
            return;
        }

        String operation = getSelectedOperation();
        switch (v.getId()) {
            case R.id.pinProcBtn:
                if (operation == null) {
                    FidoHelper.showMessage(this, "Select Operation");
                } else {
                    launchActivity(1, serverInfo, operation, userName);
                }
                break;
            case R.id.fingerprintProcBtn:
                if (operation == null) {
                    FidoHelper.showMessage(this, "Select Operation");
                }
                else {
                    launchActivity(2, serverInfo, operation, userName);
                }
                break;
            case R.id.motpProcBtn:
                // The MOTP button launches even when no operation is selected; MotpActivity does
                // not read the Operation extra.
                launchActivity(3, serverInfo, operation, userName);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get context
        context = MainActivity.this;
        setContentView(R.layout.activity_main);
        initViews();

        // Shows whether automatic time is on, then the key hash of the app's signing certificate.
        boolean enable = isAutoTimeEnabled();

        if (enable) {
            FidoHelper.showMessage(this, "[TIME] Auto");
        } else {
            FidoHelper.showMessage(this, "[TIME] Manual");
        }

        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            // get hash key
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String appHash = getAppKeyHash(packageInfo);
            ((TextView) findViewById(R.id.textView)).setText(appHash);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != transactionCheckBox) {
            // Every return to this screen unchecks the box and clears the static flag, so a
            // transaction is never carried into the next launch.
            transactionCheckBox.setChecked(false);
            transactionEnabled = false;
        }
    }
}
