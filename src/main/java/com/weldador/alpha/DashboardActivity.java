/*
 * Runs a punch clock screen that shows the time and date, refreshed every 10 seconds, and
 * identifies a user either by a QR code from the camera or by a PIN returned from
 * PasscodeActivity. Both paths reach TryPunch, which posts to the server with the stored token
 * and, when location is on, the last known coordinates. A success shows a full-screen in or out
 * dialog, and a failure shows a snackbar. QR decoding stays off from a decoded code until the
 * dialog closes or an error path turns it back on. onPause stops the camera and location updates,
 * and onPostResume re-reads the preferences and restarts both.
 */
package com.weldador.alpha;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends Activity {

    int count = 0;
    private QRCodeReaderView qrCodeReaderView;
    private Button usePin, admin;
    private TextView timeText;
    private TextView dateText;
    private boolean isAdmin;
    private String domainCode;
    private ConstraintLayout parentView;
    private String token;
    private LoadToast lt;
    /**
     * Latest fix from onLocationChanged; both stay 0 until a fix arrives, so an earlier punch
     * sends "0.0" for each.
     */
    private double lat, lon;
    /**
     * Read from "use_location" in onCreate; SetPrefDefaults only ever sets it to true, never back
     * to false.
     */
    private Boolean addLocation;
    private SharedPreferences sharedPref;

    //Location Updates
    private LocationRequest mLocationRequest;
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    private FusedLocationProviderClient mFusedLocationClient;
    // One callback for the activity, so each new request replaces the last and onPause can remove it.
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };
    // Runs the clock, whose posts onDestroy removes.
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lat = 0; lon = 0;
        setContentView(R.layout.activity_dashboard);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        addLocation = sharedPref.getBoolean("use_location", false);
        lt = new LoadToast(this);

        qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        // Decoding starts off; InitializeQRReader turns it on once the camera permission path or
        // onPostResume reaches it.
        qrCodeReaderView.setQRDecodingEnabled(false);
        checkCamPermission();
        checkGpsPermission();

        LoadDefaults();
        parentView = (ConstraintLayout) findViewById(R.id.parentViewDashBoard);
        timeText = (TextView) findViewById(R.id.timeText);
        dateText = (TextView) findViewById(R.id.dateText);
        // Fills the clock at once so it isn't blank until the first 10-second tick.
        SetTimeDate();
        usePin = (Button) findViewById(R.id.punch);
        usePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PasscodeActivity.class);
                // The request code 8567 is the one onActivityResult matches to read the PIN.
                startActivityForResult(intent, 8567);
            }
        });
        admin = (Button) findViewById(R.id.admin);
        admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AdminSettingsActivity.class);
                startActivity(intent);
            }
        });
        handler = new Handler();
        // The runnable re-posts itself, so the clock updates every 10 seconds and can show a
        // minute change up to 10 seconds late.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SetTimeDate();
                handler.postDelayed(this, 10000);
            }
        }, 10000);
        // Needs usePin to be found first, because it sets that button's visibility.
        SetPrefDefaults();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8567 && resultCode == RESULT_OK) {
            // The PIN arrives as the intent's data Uri, and its string form is sent as the "pin"
            // parameter.
            Uri pinCode = data.getData();
            TryPunch(pinCode.toString(), true);
        }
    }

    private void InitializeQRReader() {
        // Use this function to enable/disable decoding
        qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setQRDecodingEnabled(true);


        // "-1" (also the default) selects the front camera and "1" the back camera; any other
        // value stops the camera and hides the reader.
        String value = sharedPref.getString("cam_pref", "-1");
        if (value.equals("-1")) {
            qrCodeReaderView.setFrontCamera();
            StartQrCodeReader();
        } else if (value.equals("1")) {
            qrCodeReaderView.setBackCamera();
            StartQrCodeReader();
        } else {
            StopQrCodeReader();
        }
    }

    @Override
    protected void onPostResume() {
        // Re-applies the camera choice and preferences on every resume, so changes made while
        // paused take effect.
        InitializeQRReader();
        SetPrefDefaults();
        // SetPrefDefaults has already called startLocationUpdates when "use_location" is on, so
        // this can be the second call in one resume.
        startLocationUpdates();
        super.onPostResume();
    }

    private void SetPrefDefaults() {
        if (sharedPref.getBoolean("screen_awake", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // clear FLAG_KEEP_SCREEN_ON
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (sharedPref.getBoolean("use_pin", true)) {
            usePin.setVisibility(View.VISIBLE);
        } else {
            usePin.setVisibility(View.INVISIBLE);
        }

        if (sharedPref.getBoolean("use_location", false)) {
            addLocation = true;
            startLocationUpdates();
        }
    }

    private void StartQrCodeReader() {
        qrCodeReaderView.setVisibility(View.VISIBLE);
        qrCodeReaderView.startCamera();
        // Each decoded text goes to CheckQrCode, which pauses decoding while a punch is handled.
        qrCodeReaderView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                CheckQrCode(text);
            }
        });
    }

    private void StopQrCodeReader() {
        qrCodeReaderView.stopCamera();
        qrCodeReaderView.setVisibility(View.INVISIBLE);
        // Clearing the listener keeps a hidden reader from delivering codes.
        qrCodeReaderView.setOnQRCodeReadListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // onPostResume starts the camera and the location updates again.
        qrCodeReaderView.stopCamera();
        // mFusedLocationClient is created in startLocationUpdates, which onPostResume always calls
        // before a pause can happen.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending post on this handler, including the self-re-posting
        // clock runnable.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Called when a QR is decoded
    private void CheckQrCode(String value) {

        // A code must begin with domainCode. Decoding pauses so the same code isn't punched
        // repeatedly while a request is running. The dialog's close button or timer, or any error,
        // turns it back on.
        if (value.startsWith(domainCode)) {
            qrCodeReaderView.setQRDecodingEnabled(false);
            try {
                PlayNotification();
                // Strips the "domainCode#" prefix, so with domainCode "OCP" the code "OCP#42" is
                // sent as user_id "42".
                TryPunch(value.replace(domainCode + "#", ""), false);
            } catch (Exception ex) {
                ex.printStackTrace();
                qrCodeReaderView.setQRDecodingEnabled(true);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_LONG).show();
        }
    }

    private void PlayNotification() {
        // Each beep gets its own player, which releases itself on completion.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setLooping(false);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    private void TryPunch(String value, Boolean usePinCode) {
        RequestParams rp = new RequestParams();
        // The flag picks both the parameter name and the endpoint: "pin" goes to "pinpunchin" and
        // "user_id" goes to "punchin".
        if (usePinCode) {
            rp.add("pin", value);
        } else {
            rp.add("user_id", value);
        }
        if (addLocation) {
            rp.add("latitude", "" + lat);
            rp.add("longitude", "" + lon);
        }
        // A fresh toast per request, so success or error marks the one that was just shown.
        lt = new LoadToast(this);
        lt.show();
        RestClient.post(usePinCode ? "pinpunchin" : "punchin", rp, token, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // "status" and "message" are read first, so a missing "message" lands in the
                    // catch even on success.
                    boolean status = response.getBoolean("status");
                    String message = response.getString("message");
                    if (status) {
                        String username = response.getString("username");
                        // The server's "punchin" flag picks the dialog. A punch in shows only
                        // punchin_date.
                        boolean punchIn = response.getBoolean("punchin");
                        JSONObject data = response.getJSONObject("data");
                        lt.success();
                        PunchInOrOut(punchIn, data, username);
                    } else {
                        lt.error();
                        ShowSnackBar(message);
                        // Every path that shows no dialog re-enables decoding itself; otherwise
                        // scanning would stay off.
                        qrCodeReaderView.setQRDecodingEnabled(true);
                    }
                } catch (JSONException e) {
                    lt.error();
                    ShowSnackBar("Unexpected error!");
                    qrCodeReaderView.setQRDecodingEnabled(true);
                }
            }

            // The library calls the JSONObject overload for a JSON error body or no body at all.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ShowSnackBar("Error occured");
                lt.error();
                qrCodeReaderView.setQRDecodingEnabled(true);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ShowSnackBar(responseString);
                lt.error();
                qrCodeReaderView.setQRDecodingEnabled(true);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }


    /**
     * A punch in needs only "punchin_date", while a punch out also needs "wrk_time" and
     * "punchout_date". If any of these is missing, the catch runs and re-enables decoding.
     */
    private void PunchInOrOut(boolean punchIn, JSONObject data, String username) {
        try {
            if (punchIn) {
                ShowDialog(punchIn, username, "", data.getLong("punchin_date"), 0);
            } else {
                ShowDialog(punchIn, username, data.getString("wrk_time"), data.getLong("punchin_date"), data.getLong("punchout_date"));
            }
        } catch (JSONException e) {
            ShowSnackBar("Unexpected error!");
            qrCodeReaderView.setQRDecodingEnabled(true);
        }
    }

    private void checkCamPermission() {
        // Uses request code 123; onRequestPermissionsResult calls InitializeQRReader for that code
        // whatever the grant result.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    123);
        } else {
            InitializeQRReader();
        }
    }

    /**
     * Returns true only when location is enabled and fine location is granted. When location is on
     * but not granted, it asks with code 124 and returns false. onRequestPermissionsResult ignores
     * code 124, so updates begin at the next startLocationUpdates call.
     */
    private boolean checkGpsPermission() {
        if (addLocation) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        124);
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (requestCode == 123) {
            InitializeQRReader();
        }
    }

    /**
     * Only hours and zero-padded minutes are returned, e.g. 3,900,000 ms gives "1:05".
     */
    public static String convertMillisToHMm(long millis) {
        // Seconds are truncated and hours are not wrapped at 24, so 90,000,000 ms gives 90,000 s,
        // then 25 hours and 0 minutes, which is "25:00".
        long s = millis / 1000;
        long h = s / (60 * 60);
        long m = (s / 60) % 60;
        String min = (m == 0) ? "00" : (m < 10 ? "0" + m : m + "");
        return h + ":" + min;
    }

    private final void ShowSnackBar(String message) {
        Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT).show();
    }

    private void ShowDialog(Boolean punchIn, String _name, String workTime, long punchInDate, long punchOutDate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The punch-in layout has no out/in/total fields.
        View view = getLayoutInflater().inflate(punchIn ? R.layout.punch_dialog_in : R.layout.punch_dialog_out, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // The layout is set before show so the dialog fills the screen; being non-cancelable, it
        // closes only by the close button or the 5-second timer.
        alertDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        alertDialog.setCancelable(false);
        alertDialog.show();

        View closeBtn = view.findViewById(R.id.closeDialog);
        TextView name = (TextView) view.findViewById(R.id.name);
        // Looked up in the dialog's view, so this is the dialog's own time field, not the
        // activity's clock.
        TextView time = (TextView) view.findViewById(R.id.timeText);

        name.setText(_name);
        if (punchIn) {
            time.setText("IN " + FormatDate(punchInDate, "hh:mm aa"));
        } else {
            time.setText("OUT " + FormatDate(punchOutDate, "hh:mm aa"));
            TextView outTime = (TextView) view.findViewById(R.id.outTime);
            TextView inTime = (TextView) view.findViewById(R.id.inTime);
            TextView total = (TextView) view.findViewById(R.id.totalHours);
            outTime.setText("OUT :" + FormatDate(punchOutDate, "dd/MM/yy hh:mm aa"));
            inTime.setText("IN :" + FormatDate(punchInDate, "dd/MM/yy hh:mm aa"));
            total.setText("OUT " + workTime.toUpperCase());
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                qrCodeReaderView.setQRDecodingEnabled(true);
            }
        });
        // Both dismissal routes re-enable decoding. The dismiss listener cancels the pending timer
        // when the close button is used first, and the runnable checks isShowing before
        // dismissing.
        final Handler handler = new Handler();
        final Runnable finishDialog = new Runnable() {
            @Override
            public void run() {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                qrCodeReaderView.setQRDecodingEnabled(true);
            }
        };
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(finishDialog);
            }
        });
        handler.postDelayed(finishDialog, 5000);
    }

    private void SetTimeDate() {
        // The pattern's leading space and 12-hour fields give text such as " 03:07 PM" after
        // upper-casing.
        SimpleDateFormat dateFormat = new SimpleDateFormat(" hh:mm aa");
        Date date = new Date();
        timeText.setText(dateFormat.format(date).toUpperCase());
        String strDate = DateFormat.format("EEEE, MMMM dd, yyyy", date).toString();
        dateText.setText(strDate);
    }

    private String FormatDate(long date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long is
        // formatted directly as a time.
        return dateFormat.format(date).toUpperCase();
    }

    private void LoadDefaults() {
        // This local shadows the field but reads the same default preferences.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With nothing stored, the token is empty and domainCode falls back to "OCP", so only
        // codes starting with "OCP" are accepted.
        token = sharedPref.getString("token", "");
        isAdmin = sharedPref.getBoolean("isAdmin", false);
        domainCode = sharedPref.getString("domainCode", "OCP");
    }


    protected void startLocationUpdates() {

        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // A new client on every call; the single callback is what onPause removes from the latest
        // one.
        mFusedLocationClient = new FusedLocationProviderClient(getApplicationContext());
        if (checkGpsPermission()) {
            // Called on the main thread, so results are delivered there, on the same thread that
            // reads lat and lon in TryPunch.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    public void onLocationChanged(Location location) {
        // New location has now been determined
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
    }
}
