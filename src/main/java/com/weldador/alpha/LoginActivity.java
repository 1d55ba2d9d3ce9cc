/*
 * Signs a user in with email and password, or moves straight on when default preferences already
 * hold a token. A successful login reply stores a Bearer token and the admin flag, plus domainCode
 * for an admin or user_id and punch state for an individual. It then opens DashboardActivity or
 * DashboardIndividualActivity and finishes. While the request is pending, the login image spins
 * and the button cannot be clicked until a response or failure handler shows the tick again.
 */
package com.weldador.alpha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final int REQUEST_READ_CONTACTS = 0;
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    private View mProgressView;
    private View mLoginFormView;
    private ConstraintLayout loginButton;
    private EditText email,password;
    private ImageView loginImage;


    /**
     * Turns the image a full circle around its own centre every 400 ms, repeating until
     * clearAnimation stops it.
     */
    private final void StartAnimation()
    {
        Animation a = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        a.setRepeatCount(Animation.INFINITE);
        a.setDuration(400);

        loginImage.startAnimation(a);
    }

    /**
     * Admins go to DashboardActivity and others to DashboardIndividualActivity; finish keeps back
     * from returning to the login screen.
     */
    private void LoadScanActivity(boolean isAdmin)
    {
        if(isAdmin)
        {
            Intent intent = new Intent(this.getApplicationContext(), DashboardActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(this.getApplicationContext(), DashboardIndividualActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Checks run in order and only the first failing one shows a message; the password is only
     * checked for being empty.
     */
    private boolean validationPass()
    {

        if( email.getText().length() == 0 )
        {
            ShowSnackBar(getString(R.string.emptyemail) );
            return false;
        }
        else if ( !isValidEmail( email.getText().toString() )  )
        {
            ShowSnackBar(getString(R.string.invalidemail));
            return false;
        }else if(password.getText().length() == 0 )
        {
            ShowSnackBar(getString(R.string.emptypassword));
            return false;
        }

        return true;

    }

    /**
     * Assigned at the end of onCreate; ShowSnackBar needs it set before any message is shown.
     */
    private ConstraintLayout parentView;

    private final void ShowSnackBar(String message)
    {
        Snackbar.make(parentView,message,Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Stops the spin and makes the button clickable again.
     */
    private final void ShowTickLogin()
    {
        loginImage.clearAnimation();
        loginButton.setClickable(true);
        loginImage.setImageResource(R.drawable.tick);
    }

    /**
     * Makes the button unclickable so a second tap cannot send another login while one is pending.
     */
    private final void ShowLoadingLogin()
    {
        loginImage.clearAnimation();
        loginButton.setClickable(false);
        loginImage.setImageResource(R.drawable.ic_loop_white_24dp);
        StartAnimation();
    }

    /**
     * Only the presence of the token key counts, whatever its value; LogOut clears it.
     */
    private boolean IsAuthenticated()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        if(sharedPref.contains("token"))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // finish does not end onCreate, so the view lookups below still run after the dashboard
        // has been started.
        if(IsAuthenticated())
        {
            LoadScanActivity(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("isAdmin",false));
        }

        loginButton = (ConstraintLayout) findViewById(R.id.loginButtonCustom);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                if(validationPass()) {
                    CheckLogin();
                }
            }
        });

        // Assigned after the listener is set, but before any click can reach code that uses them.
        loginImage= (ImageView) findViewById(R.id.loginImage);
        parentView = (ConstraintLayout)findViewById(R.id.loginParentLayout);
    }


    /**
     * Sends the typed email as username together with the password, and shows the spinner until a
     * handler responds.
     */
    private void CheckLogin()
    {
        RequestParams params = new RequestParams();
        params.add("username", email.getText().toString());
        params.add("password", password.getText().toString());

        ShowLoadingLogin();
        RestClient.post("login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Boolean status = response.getBoolean("status");
                    if (status) {

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // Stored with the "Bearer " prefix so it can go out unchanged as the
                        // Authorization header.
                        sharedPref.edit().putString("token", "Bearer "+ response.getString("token") ).commit();
                        sharedPref.edit().putBoolean("isAdmin", response.getBoolean("isAdmin")).commit();

                        // Admins get domainCode; individual users get user_id and the current
                        // punch state.
                        if (response.getBoolean("isAdmin")) {
                            sharedPref.edit().putString("domainCode", response.getString("domainCode")).commit();                         }else
                        {
                            sharedPref.edit().putString("user_id", response.getString("user_id")).commit();
                            boolean punchIn = response.getBoolean("punchin") ;

                            sharedPref.edit().putBoolean("punchin", punchIn).commit();

                            if(punchIn)
                            {
                                // punchin_time is saved only when already punched in, for the
                                // dashboard's last punch in line.
                                sharedPref.edit().putLong("punchin_time", response.getLong("punchin_time")).commit();
                            }
                        }

                        LoadScanActivity(response.getBoolean("isAdmin"));

                    } else {
                        ShowSnackBar(response.getString("message"));
                    }
                } catch (JSONException e) {
                    ShowSnackBar("Unexpected error!");
                }finally {
                    // Runs after success, a false status and a parse error alike, so the button is
                    // always usable again afterwards.
                    ShowTickLogin();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                ShowTickLogin();
                ShowSnackBar("Error occured");
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ShowTickLogin();
                ShowSnackBar("Error occured");
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ShowTickLogin();
                ShowSnackBar(responseString);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

        });
    }


    /**
     * Does nothing when no view has focus.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public View getmProgressView() {
        return mProgressView;
    }

    public void setmProgressView(View mProgressView) {
        this.mProgressView = mProgressView;
    }
}
