/*
 * Signs a member in. onCreate loads the stored token and either forwards or builds the form;
 * attemptLogin checks the fields, saves the email, swaps the form for a progress view and starts
 * LoginTask. LoginTask logs in off the main thread, stores the token, logs to analytics and sends
 * the Firebase token, then onPostExecute restores the form and opens MainActivity or shows the
 * error. The email is kept under MainActivity's preference key, so the field comes prefilled on
 * the next visit.
 */
package com.zallevik.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

/**
 * The app's start: a launcher start with a stored token goes straight to MainActivity; any other
 * start (a redirect after a refused token, after a password reminder) shows the login form.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText loginEmail;
    private EditText loginPassword;
    private View loginProgress;
    private View loginForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the check below, so that check happens only after the stored token has been
        // loaded.
        Auth.loadTokenFromSharedPreferences(this);

        // Only the launcher's start forwards; a redirect here after a refused token must show the
        // form, or the app would loop between this screen and MainActivity.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && Auth.isLoggedIn(this)) {
            startActivity(new Intent(this, MainActivity.class));
            // finish takes this screen off the back stack, so going back from MainActivity leaves
            // the app rather than showing a screen with no layout.
            finish();
            // Returning skips inflateViews, so no layout is built for a screen that is closing.
            return;
        }

        inflateViews();
    }

    private void inflateViews() {
        setContentView(R.layout.activity_login);
        loginEmail = findViewById(R.id.loginEmail);
        // Prefills the email saved by the last attempt; a first run gets the empty default.
        loginEmail.setText(SharedPreferencesFacade.getString(this, MainActivity.PROPERTY_EMAIL_ADDRESS, ""));
        loginPassword = findViewById(R.id.loginPassword);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.goToRegisterLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        findViewById(R.id.forgotPasswordLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        // attemptLogin and LoginTask swap these two views' visibility while a login runs.
        loginProgress = findViewById(R.id.loginProgress);
        loginForm = findViewById(R.id.loginForm);
    }

    /**
     * Checks run in order and stop at the first failure, putting an error and focus on that field:
     * an empty email or one without @ fails first, then an empty password. E.g. bob fails the @
     * check, so the password is not looked at.
     */
    public void attemptLogin() {
        // Clears errors from a previous attempt so only this attempt's problem shows.
        loginEmail.setError(null);
        loginPassword.setError(null);

        String email = loginEmail.getText().toString();
        String password = loginPassword.getText().toString();

        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            loginEmail.setError("Please provide a valid email address.");
            loginEmail.requestFocus();
            return;
        } else if (TextUtils.isEmpty(password)) {
            loginPassword.setError("Please provide a valid password.");
            loginPassword.requestFocus();
            return;
        }

        loginProgress.setVisibility(View.VISIBLE);
        loginForm.setVisibility(View.GONE);
        // Saved before the call, so even a failed login leaves the email prefilled next time.
        SharedPreferencesFacade.saveString(this, MainActivity.PROPERTY_EMAIL_ADDRESS, email);

        // The hidden form keeps the button out of reach, so no second task can start until
        // onPostExecute shows the form again.
        new LoginTask(email, password).execute((Void) null);
    }

    /**
     * Logs in, stores the token and sends the push id in the background, then opens MainActivity.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;
        /**
         * Set on failure; onPostExecute shows it.
         */
        private String errorMessage;

        LoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A RestException anywhere in this block skips the remaining steps, so the push
                // token is sent only after a login that succeeded.
                String loginToken = new LoginService().login(mEmail, mPassword);
                Auth.saveToken(LoginActivity.this, loginToken);
                AnalyticsService.log(AnalyticsService.Message.LOGIN);

                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                Log.d("TOKEN", "TOKEN: " + firebaseToken);
                NotificationService.INSTANCE.sendRegistrationId(firebaseToken);
                return true;
            } catch (RestException e) {
                AnalyticsService.exception(e);
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The form comes back either way, so going back from MainActivity shows no spinner.
            loginProgress.setVisibility(View.GONE);
            loginForm.setVisibility(View.VISIBLE);
            // doInBackground returns only true or false, so unboxing here cannot meet a null.
            if (success) {
                // Unlike the forward in onCreate there is no finish, so this screen stays below
                // MainActivity.
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            } else {
                // errorMessage was set in doInBackground before it returned false, so the dialog
                // shows the exception's text.
                Alerts.ok("Oh no", errorMessage, LoginActivity.this);
            }
        }
    }
}
