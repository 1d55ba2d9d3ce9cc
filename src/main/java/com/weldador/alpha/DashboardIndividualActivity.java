/*
 * Shows a clock and a punch button for a signed-in individual user, sends punch-in and punch-out
 * requests through RestClient and shows the server's reply in a full-screen dialog. onCreate reads
 * the token, user id and location setting from default shared preferences, which LoginActivity
 * fills and LogOut clears. A self-reposting Handler runnable refreshes the clock every ten
 * seconds. While the activity is resumed, the fused location client feeds lat and lon through one
 * callback, and TryPunch attaches them when use_location is on. The punchin flag and punchin_time
 * kept in preferences set the button text across launches.
 */
package com.weldador.alpha;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

public class DashboardIndividualActivity extends Activity {

    private Button punch,logOut;
    private String token,user_id;
    private SharedPreferences sharedPref;
    private LoadToast lt;
    private boolean isAdmin;

    private TextView timeText,dateText,punchInText;
    private ConstraintLayout parentView;

    /**
     * Replaced by each startLocationUpdates call; onPause uses it to remove the callback, and
     * onPostResume sets it before any pause can happen.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    // One callback for the activity, so each new request replaces the last and onPause can remove it.
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };
    // Runs the clock, whose posts onDestroy removes.
    private Handler h;
    /**
     * Built fresh on every startLocationUpdates call rather than reused.
     */
    private LocationRequest mLocationRequest;
    /**
     * Updates are asked for every 10 seconds (10 * 1000 ms) but may arrive as often as every 2000
     * ms.
     */
    private long UPDATE_INTERVAL = 10 * 1000;
    private long FASTEST_INTERVAL = 2000;
    /**
     * Last known coordinates, left at 0 until the first non-null location arrives; TryPunch sends
     * whatever they hold at the time of the punch.
     */
    private double lat,lon;
    /**
     * Read from use_location, which counts as true when never set; it decides whether updates are
     * requested and whether coordinates go with a punch.
     */
    private Boolean addLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lat=0;lon=0;

        setContentView(R.layout.activity_dashboard_individual);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Must be set before checkGpsPermission below, because that method unboxes this Boolean.
        addLocation  =sharedPref.getBoolean("use_location",true);

        lt = new LoadToast(this);

        punch = (Button) findViewById(R.id.punch);
        logOut = (Button) findViewById(R.id.logout);
        punchInText = (TextView) findViewById(R.id.lastPunchIn);

        // When location is on and fine location is not granted, this asks for it with request code
        // 124; updates start once a later startLocationUpdates finds it granted.
        checkGpsPermission();

        // Loads token and user_id before the punch listener can read them.
        LoadDefaults();
        parentView = (ConstraintLayout) findViewById(R.id.parentViewDashBoard);
        timeText = (TextView) findViewById(R.id.timeText);
        dateText = (TextView) findViewById(R.id.dateText);

        // Needs timeText and dateText found first, so this call must follow those lookups.
        SetTimeDate();

        punch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the stored user id; the server's reply decides whether this counts as a
                // punch in or a punch out.
                TryPunch(user_id,false);
            }
        });


        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogOut();
            }
        });

        // Each run refreshes the clock and posts itself again, so the time repeats every 10000 ms
        // and can show a minute up to ten seconds late; onDestroy removes the pending post.
        h = new Handler();
        final int delay = 10000; //milliseconds

        h.postDelayed(new Runnable(){
            public void run(){
                SetTimeDate();
                h.postDelayed(this, delay);
            }
        }, delay);

        SetPrefDefaults();
        // Restores the button text from the punch state saved by an earlier punch or by login.
        ChangeTextForButton(sharedPref.getBoolean("punchin",false));
    }

    /**
     * When punched in, shows the stored punchin_time in the dd/MM/yy hh:mm aa form, using the
     * current time if none is stored; otherwise clears the text.
     */
    private void ChangeTextForButton(boolean isPunchedIn)
    {
        if(isPunchedIn) {
            punch.setText("PUNCH OUT");
            punchInText.setText("Last punch in : " + FormatDate(sharedPref.getLong("punchin_time", new Date().getTime()),"dd/MM/yy hh:mm aa"));
        }else {
            punch.setText("PUNCH IN");
            punchInText.setText("");
        }
    }

    /**
     * Clears every default preference, token and punch state included, so LoginActivity's
     * IsAuthenticated finds no token; the flags start login in a fresh task and drop this activity
     * from the back stack.
     */
    private void LogOut()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.clear();
        editor.commit();

        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 8567 with RESULT_OK is handled; the returned data URI's string is sent
        // as a pin instead of the user id, so data must be present in that case.
        if (requestCode == 8567 && resultCode == RESULT_OK) {

            TryPunch(data.getData().toString(),true);
        }
    }

    @Override
    protected void onPostResume() {

        // Restarts the location updates that onPause removed.
        SetPrefDefaults();
        startLocationUpdates();

        super.onPostResume();
    }

    /**
     * Turns addLocation back on when the preference is true; nothing here turns it off, so only a
     * false read in onCreate leaves it false.
     */
    private void SetPrefDefaults()
    {
        if(sharedPref.getBoolean("use_location",true)) {
            addLocation = true;
            startLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // onPostResume starts the location updates again.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



    /**
     * Plays the beep once on the music stream, and the completion listener releases each player,
     * so every punch gets its own player.
     */
    private void PlayNotification()
    {
        MediaPlayer mp =MediaPlayer.create(this,R.raw.beep);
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

    /**
     * Sends either pin or user_id to pinpunchin or punchin, adding coordinates as decimal strings
     * when addLocation is on (lat 12.5 is sent as "12.5"). A true status stores the punch state
     * and updates the button; a false status shows the server's message.
     */
    private void TryPunch(String value,Boolean isPin)
    {
        RequestParams params = new RequestParams();
        if(isPin)
        {
            params.add("pin",value);
        }
        else {
            params.add("user_id", value);
        }

        if(addLocation)
        {
            params.add("latitude",""+lat);
            params.add("longitude",""+lon);
        }

        // A new LoadToast for each request, so the handler's success or error calls reach the
        // toast shown here.
        lt = new LoadToast(this);
        lt.show();
        // The overload that takes the token sends it as the Authorization header.
        RestClient.post(isPin? "pinpunchin" :"punchin", params, token , new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key throws JSONException and lands in the catch; because
                    // PlayNotification runs before username is read, a reply without username
                    // still beeps before the error shows.
                    Boolean status = response.getBoolean("status");
                    String message = response.getString("message");
                    if (status) {
                        PlayNotification();
                        String username  = response.getString("username");
                        boolean punchIn = response.getBoolean("punchin") ;

                        JSONObject data = response.getJSONObject("data");
                        lt.success();
                        // Must run before ChangeTextForButton, which reads the punchin_time that
                        // PunchInOrOut saves.
                        PunchInOrOut(punchIn,data,username);
                        ChangeTextForButton(punchIn);

                    } else {
                        lt.error();
                        ShowSnackBar(message);
                    }
                } catch (JSONException e) {

                    lt.error();
                    ShowSnackBar("Unexpected error!");
                }
            }
            // The library calls the JSONObject overload for a JSON error body or no body at all.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ShowSnackBar("Error occured");
                lt.error();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            // Used when the error body is not JSON; the raw body text is shown as it arrives.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ShowSnackBar(responseString);
                lt.error();
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Commits the punched-in flag first; a punch in also stores punchin_date as punchin_time. Both
     * dates are epoch milliseconds, as FormatDate needs. If wrk_time or a date is missing, the
     * flag stays committed and only a snackbar is shown.
     */
    private void PunchInOrOut(boolean punchedIn,JSONObject data,String name)
    {
        try {
            sharedPref.edit().putBoolean("punchin",punchedIn).commit();

            if(punchedIn)
            {
                sharedPref.edit().putLong("punchin_time",data.getLong("punchin_date")).commit();
                ShowDialog(punchedIn,name,"",data.getLong("punchin_date"),0);
            }
            else
            {
                ShowDialog(punchedIn,name, data.getString("wrk_time"),data.getLong("punchin_date"),data.getLong("punchout_date"));
            }
        } catch (JSONException e) {
            ShowSnackBar("Unexpected error!");
        }
    }

    /**
     * Returns true only when addLocation is on and fine location is granted. When location is on
     * but not granted, it asks again with code 124 and returns false.
     */
    private boolean checkGpsPermission()
    {
        if(addLocation) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                }, 124);
            }
        }

        return false;
    }

    // Takes milliseconds; returns hours and zero-padded minutes
    public static String convertMillisToHMm(long millis) {
        // Seconds are truncated and hours are not wrapped: 5,400,000 ms is 5400 s, so m = 90 % 60
        // = 30 and h = 1, giving "1:30"; 3,900,000 ms gives m = 5 and "1:05".
        long seconds = millis / 1000;
        long m = (seconds / 60) % 60;
        long h = seconds / (60 * 60);
        return h+":"+((m==0) ? "00" : ((m < 10) ? ("0"+m) : m));
    }

    private final void ShowSnackBar(String message)
    {
        Snackbar.make(parentView,message,Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Inflates the in or out layout as a full-screen dialog that back cannot cancel; it closes
     * from its close button or after 5000 ms.
     */
    private void ShowDialog(final Boolean punchedIn, String name, String workTime, long punchInDate, long punchOutDate)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(punchedIn?  R.layout.punch_dialog_in  : R.layout.punch_dialog_out, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        alertDialog.setCancelable(false);
        alertDialog.show();

        View closeButton = dialogView.findViewById(R.id.closeDialog);
        TextView nameText = (TextView) dialogView.findViewById(R.id.name);
        TextView inOutTimeText = (TextView) dialogView.findViewById(R.id.timeText);
        nameText.setText(name);

        if(punchedIn) {inOutTimeText.setText("IN " + FormatDate(punchInDate, "hh:mm aa")); }
        else {
            inOutTimeText.setText("OUT " + FormatDate(punchOutDate, "hh:mm aa"));

            TextView inTimeText = (TextView) dialogView.findViewById(R.id.inTime);
            TextView outTimeText = (TextView) dialogView.findViewById(R.id.outTime);
            TextView totalHoursText = (TextView) dialogView.findViewById(R.id.totalHours);

            outTimeText.setText("OUT :"+ FormatDate(punchOutDate, "dd/MM/yy hh:mm aa"));
            inTimeText.setText("IN :" + FormatDate(punchInDate,"dd/MM/yy hh:mm aa"));
            totalHoursText.setText("OUT " + workTime.toUpperCase());
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
        };

        // Any dismissal removes the pending post, so an early close leaves no runnable queued on
        // the handler.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.removeCallbacks(runnable);
            }
        });

        handler.postDelayed(runnable,5000);
    }

    private void SetTimeDate()
    {
        // The pattern starts with a space, and upper-casing shows the AM/PM marker in capitals.
        SimpleDateFormat df = new SimpleDateFormat(" hh:mm aa");
        String formattedDate = df.format(new Date());
        timeText.setText(formattedDate.toUpperCase());

        // Full weekday and month names with a two-digit day, refreshed on every clock tick.
        CharSequence s  = DateFormat.format("EEEE, MMMM dd, yyyy", new Date());
        dateText.setText(s);
    }

    /**
     * SimpleDateFormat.format takes the long as a Number of epoch milliseconds; the result is
     * upper-cased so AM/PM markers read in capitals.
     */
    private String FormatDate(long millis,String stringFormat)
    {
        SimpleDateFormat df = new SimpleDateFormat(stringFormat);
        String formattedDate = df.format(millis);
        return formattedDate.toUpperCase();
    }

    /**
     * The local sharedPref reads the same default preferences as the field; user_id falls back to
     * "0" when never stored.
     */
    private void LoadDefaults()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        token = sharedPref.getString("token","");
        isAdmin = sharedPref.getBoolean("isAdmin",false);
        user_id = sharedPref.getString("user_id","0");
    }

    /**
     * Builds a high-accuracy request and passes it to the settings check without waiting for its
     * result. Updates are requested only when checkGpsPermission returns true. Called from
     * lifecycle methods on the main thread, so Looper.myLooper delivers the callback there.
     */
    protected void startLocationUpdates() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        mFusedLocationClient = new FusedLocationProviderClient(getApplicationContext());

        if (checkGpsPermission()) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    public void onLocationChanged(Location location) {
        // Null results are skipped so the last good coordinates stay in place.
        if (location != null)
        {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
    }

    /**
     * The answer to code 124 is not handled here; location updates begin when startLocationUpdates
     * next finds the permission granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }
}
