/*
 * Screen that asks for an email address and posts a password-reminder request to the server. The
 * field is prefilled from the last stored address, and a validated address is stored again before
 * sending. While the request runs the form is hidden and a progress bar shown; the response
 * handler hides the progress bar and either shows a success dialog leading to LoginActivity, or
 * restores the form and shows the server's error message. Up navigation and the login link both
 * just finish the screen.
 */
package com.zallevik.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zallevik.R;
import com.zallevik.model.rest.PasswordReminderRequest;
import com.zallevik.model.rest.Success;
import com.zallevik.rest.PostTask;
import com.zallevik.rest.ResponseHandler;
import com.zallevik.util.Alerts;
import com.zallevik.util.SharedPreferencesFacade;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText yourEmail;
    private View progressBar;
    private View form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateViews();
        setupActionBar();
    }

    private void inflateViews() {
        setContentView(R.layout.activity_forgot_password);
        this.yourEmail = findViewById(R.id.yourEmail);
        // The default "" leaves the field empty on first use; the "emailAddress" key is the same
        // one RegisterActivity reads and writes.
        yourEmail.setText(getStoredEmailAddress());

        findViewById(R.id.goToLoginLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to the previous activity on the back stack instead of starting a
                // new one.
                finish();
            }
        });

        findViewById(R.id.sendPasswordReminderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPasswordReminder();
            }
        });

        progressBar = findViewById(R.id.progresBar);
        form = findViewById(R.id.form);
    }

    public void sendPasswordReminder() {
        yourEmail.setError(null);
        String email = yourEmail.getText().toString();

        // Validation only needs a non-empty string containing "@": "a@" passes, "band.example"
        // fails and keeps focus on the field.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            yourEmail.setError("Please provide a valid email address.");
            yourEmail.requestFocus();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        form.setVisibility(View.GONE);
        // Saved before the request, so the address is kept even if the server rejects it.
        storeEmailAddress(email);

        // A local class so it can reach progressBar, form and ForgotPasswordActivity.this.
        class PasswordReminderResponseHandler implements ResponseHandler<Success> {
            Context context;

            public PasswordReminderResponseHandler(Context context) {
                this.context = context;
            }

            @Override
            public void handleResponse(Pair<Success, com.zallevik.model.rest.Error> response) {
                progressBar.setVisibility(View.GONE);
                // On success the form stays hidden; the dialog's button is the way forward.
                if (response.first != null) {
                    Alerts.okWithListener("Success!",
                            response.first.getMessage(),
                            ForgotPasswordActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("REGISTER", "Opening login activity after password reminder sent.");
                                    // Opens LoginActivity and closes this screen, whose form
                                    // stays hidden.
                                    Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                } else {
                    // The form comes back so the user can correct the address and retry.
                    form.setVisibility(View.VISIBLE);
                    Alerts.ok("Oucha! \uD83D\uDE36",
                            response.second.getMessage(),
                            ForgotPasswordActivity.this);
                }
            }
        }

        // The body is a PasswordReminderRequest holding the entered address, and the reply is
        // parsed into Success.
        new PostTask<Success>(
                "https://www.app-server.example/api/passwordReminder",
                new PasswordReminderRequest(yourEmail.getText().toString()),
                Success.class,
                new PasswordReminderResponseHandler(getApplicationContext())).execute();
    }

    private String getStoredEmailAddress() {
        return SharedPreferencesFacade.getString(this, "emailAddress", "");
    }

    private void storeEmailAddress(String emailAddress) {
        SharedPreferencesFacade.saveString(this, "emailAddress", emailAddress);
    }

    private void setupActionBar() {
        // Each call here needs the theme to supply an action bar, since getSupportActionBar
        // returns null otherwise.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Password Reminder");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the Up arrow enabled in setupActionBar; it closes the screen like
        // the login link.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
