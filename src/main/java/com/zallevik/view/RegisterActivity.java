/*
 * Band registration screen: collects band name, nickname, email and password, checks them, then
 * registers in a background RegistrationTask. On success the task saves the returned login token
 * through Auth, sends the Firebase token to NotificationService and starts MainActivity; this
 * screen is not finished and its progress view stays up. On a RestException the form returns with
 * an alert carrying the exception message. The email field uses the same "emailAddress" preference
 * key as the password reminder screen.
 */
package com.zallevik.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallevik.R;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.auth.LoginService;
import com.zallevik.service.exceptions.RestException;
import com.zallevik.service.notification.NotificationService;
import com.zallevik.util.Alerts;
import com.zallevik.util.Auth;
import com.zallevik.util.SharedPreferencesFacade;
import com.zallevik.view.main.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegisterActivity extends AppCompatActivity {

    private EditText bandName;
    private EditText yourNickname;
    private EditText yourEmail;
    private EditText yourPassword;
    private TextView forgotPassword;
    private View regisrationProgress;
    private View registrationForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateViews();
        setupActionBar();
    }

    private void inflateViews() {
        // The layout must be set before any findViewById call below, or they return null.
        setContentView(R.layout.activity_register);
        bandName = findViewById(R.id.bandName);
        yourNickname = findViewById(R.id.yourNickname);
        yourEmail = findViewById(R.id.yourEmail);
        // Prefilled with "" when no address was stored.
        yourEmail.setText(getStoredEmailAddress());
        yourPassword = findViewById(R.id.yourPassword);

        findViewById(R.id.goToLoginLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen rather than opening a new login activity.
                finish();
            }
        });

        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegistration();
            }
        });

        // These ids must match the layout exactly, spelling included.
        regisrationProgress = findViewById(R.id.regisrationProgress);
        registrationForm = findViewById(R.id.registrationForm);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Register your band");
    }

    public void attemptRegistration() {
        // Reset errors.
        bandName.setError(null);
        yourNickname.setError(null);
        yourEmail.setError(null);
        yourPassword.setError(null);

        // Store values at the time of the registration attempt.
        String bandNameString = bandName.getText().toString();
        String yourNicknameString = yourNickname.getText().toString();
        String yourEmailString = yourEmail.getText().toString();
        String yourPasswordString = yourPassword.getText().toString();


        // Checked in field order and stopped at the first failure, so only one error shows: an
        // empty band name plus a bad email flags only the band name.
        if (TextUtils.isEmpty(bandNameString)) {
            bandName.setError("Please provide a valid band name.");
            bandName.requestFocus();
            return;
        } else if (TextUtils.isEmpty(yourNicknameString)) {
            yourNickname.setError("Please provide a valid nickname.");
            yourNickname.requestFocus();
            return;
        } else if (TextUtils.isEmpty(yourEmailString) || !yourEmailString.contains("@")) {
            yourEmail.setError("Please provide a valid email address.");
            yourEmail.requestFocus();
            return;
        } else if (TextUtils.isEmpty(yourPasswordString)) {
            yourPassword.setError("Please provide a valid password.");
            yourPassword.requestFocus();
            return;
        }

        regisrationProgress.setVisibility(View.VISIBLE);
        registrationForm.setVisibility(View.GONE);
        // Stored before the request, so the address survives a failed registration.
        storeEmailAddress(yourEmailString);

        // The fields are read again here and hold the values just validated, since nothing runs
        // between; the single null argument is not used by doInBackground.
        new RegistrationTask(
                bandName.getText().toString(),
                yourNickname.getText().toString(),
                yourEmail.getText().toString(),
                yourPassword.getText().toString())
                .execute((Void) null);
    }

    /**
     * Auth.saveToken updates the static token as well as preferences, so Auth.isLoggedIn turns
     * true at once.
     */
    private void storeLoginToken(String loginToken) {
        Auth.saveToken(this, loginToken);
    }

    private void storeEmailAddress(String emailAddress) {
        SharedPreferencesFacade.saveString(this, "emailAddress", emailAddress);
    }

    private String getStoredEmailAddress() {
        return SharedPreferencesFacade.getString(this, "emailAddress", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class so it can reach the activity's views, startActivity and storeLoginToken.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

        private final String mBandName;
        private final String mNickName;
        private final String mEmail;
        private final String mPassword;
        /**
         * Set on failure; onPostExecute shows it.
         */
        private String errorMessage;

        RegistrationTask(String bandName, String nickName, String email, String password) {
            mBandName = bandName;
            mNickName = nickName;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs on the background thread; a RestException skips the token, notification and
                // navigation steps below.
                String loginToken = new LoginService().register(mBandName, mNickName, mEmail, mPassword);
                // Stored before the notification step, so the user is logged in even if a later
                // step in this block throws.
                storeLoginToken(loginToken);
                Log.d("loginToken", "loginToken stored");

                // The Firebase token is logged and passed on so the server can send notifications
                // to this device.
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                Log.d("TOKEN", "TOKEN: " + firebaseToken);
                NotificationService.INSTANCE.sendRegistrationId(firebaseToken);

                // Starts MainActivity from the background thread; RegisterActivity stays on the
                // back stack beneath it.
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);

                return true;
            } catch (RestException e) {
                AnalyticsService.exception(e);
                // Kept for onPostExecute, because views cannot be changed from doInBackground.
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Nothing happens on success, since navigation already began in doInBackground.
            if (!success) {
                regisrationProgress.setVisibility(View.GONE);
                registrationForm.setVisibility(View.VISIBLE);
                Alerts.ok("Oh no", errorMessage, RegisterActivity.this);
            }
        }
    }
}
