/*
 * Shows a passcode pad with a cancel button and returns the entered number to the calling
 * activity. On success the number goes back as the result intent's data URI with RESULT_OK. Cancel
 * finishes without setting a result, so the caller gets RESULT_CANCELED. A failure shows a toast
 * and keeps the screen open.
 */
package com.weldador.alpha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class PasscodeActivity extends AppCompatActivity {

    FloatingActionButton cancel;
    PasscodeView passCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        cancel = (FloatingActionButton) findViewById(R.id.cancel);
        passCode = (PasscodeView) findViewById(R.id.passcodeView);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        passCode.setLocalPasscode("0000").setListener(new PasscodeView.PasscodeViewListener() {
            @Override
            public void onFail() {
                Toast.makeText(getApplicationContext(),"Failed",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String number) {
                Intent resultIntent = new Intent();
                // The number is wrapped as a URI, so the caller's getData().toString() gives the
                // same string back.
                resultIntent.setData(Uri.parse(number));
                setResult(Activity.RESULT_OK,resultIntent);
                finish();
            }
        });
    }
}
