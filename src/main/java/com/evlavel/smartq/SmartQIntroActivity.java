/*
 * A splash screen: it fills the window with the launcher picture and hides the action bar, then
 * after 2000 ms opens SmartQMainActivity and closes itself.
 */
package com.evlavel.smartq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import kr.ac.dit.smartcampus.R;

/**
 * Shows the intro picture for two seconds, like the main screen's intro view, then opens the main
 * screen.
 */
public class SmartQIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View introView = new View(this);
        introView.setBackgroundResource(R.mipmap.ic_launcher);
        setContentView(introView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Posted on the main thread's Handler. finish() removes the intro, so Back from the main
        // screen does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SmartQIntroActivity.this, SmartQMainActivity.class));
                finish();
            }
        }, 2000);
    }
}
