/*
 * Shows the current member's nickname and email from ProfileService and offers two actions. Save
 * checks the nickname is not empty and runs UpdateProfileTask, which updates the server then calls
 * ProfileService.init so the member shown next time carries the change. Choosing a picture opens a
 * system picker whose result reaches onActivityResult; it opens the picked item as a stream and
 * hands it to UploadProfileImageTask. Both tasks return null on success or the error text, which
 * onPostExecute shows in a dialog.
 */
package com.zallevik.view.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.Member;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.profile.ProfileService;
import com.zallevik.util.Alerts;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Screen for the current member's profile: the nickname can be changed and a new profile picture
 * uploaded to the URL that MainActivity loads it from.
 */
public class ProfileFragment extends Fragment {
    private View view;
    private EditText profileNickname;
    /**
     * Request code that ties the picker's answer to onActivityResult; results carrying any other
     * code are ignored there.
     */
    private static int ACTIVITY_CHOOSE_IMAGE = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_profile, container, false);

        Member member = ProfileService.getCurrentMember();

        profileNickname = view.findViewById(R.id.profileNickname);
        profileNickname.setText(member.getName());

        TextView profileEmail = view.findViewById(R.id.profileEmail);
        profileEmail.setText(member.getEmail());

        Button profileSaveButton = view.findViewById(R.id.profileSaveButton);
        profileSaveButton.setOnClickListener(v -> handleSaveButtonClick());

        Button profileChooseImageButton = view.findViewById(R.id.profileChooseImageButton);
        profileChooseImageButton.setOnClickListener(v -> handleChooseImageButtonClick());

        AnalyticsService.log(AnalyticsService.Message.VIEW_PROFILE);

        return view;
    }

    /**
     * The same per-band, per-email URL that MainActivity shows in the drawer header.
     */
    private String getProfileImageUrl() {
        return String.format("https://media.example/profile/%s/%s.jpg",
                BandService.getBandInfo().getUrl(), ProfileService.getCurrentMember().getEmail());
    }

    private void handleSaveButtonClick() {
        profileNickname.setError(null);

        String nickname = profileNickname.getText().toString();

        // Only an empty nickname is refused; TextUtils.isEmpty checks length alone, so a nickname
        // of spaces passes.
        if (TextUtils.isEmpty(nickname)) {
            profileNickname.setError("Please provide a valid nickname.");
            profileNickname.requestFocus();
            return;
        }

        // Runs off the main thread; success shows nothing, and only a failure brings up a dialog.
        new UpdateProfileTask(nickname).execute();
    }

    private void handleChooseImageButtonClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE asks for items that can be opened as a stream, which onActivityResult
        // relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a picture"), ACTIVITY_CHOOSE_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled or failed picker is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_CHOOSE_IMAGE) {
            Uri uri = data.getData();
            try {
                // The stream is opened here on the main thread and handed to the task, which reads
                // it in the background.
                InputStream stream = getActivity().getApplicationContext().getContentResolver().openInputStream(uri);
                new UploadProfileImageTask(stream).execute();
            } catch (FileNotFoundException e) {
                AnalyticsService.exception(e);
                Alerts.ok("Oh no", e.getMessage(), getActivity());
            }
        }
    }

    /**
     * Saves the nickname on the server and reloads the cached current member. A null result means
     * success; anything else is an error message to show.
     */
    public class UpdateProfileTask extends AsyncTask<Void, Void, String> {

        private final String nickname;

        UpdateProfileTask(String nickname) {
            this.nickname = nickname;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                ProfileService.updateProfile(nickname);
                // Runs only after a successful update, since a thrown ServiceException skips it,
                // so the member read later carries the new nickname.
                ProfileService.init();
                return null;
            } catch (ServiceException ex) {
                AnalyticsService.exception(ex);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String message) {
            // A null message means success, which shows nothing.
            if (message != null) {
                Alerts.ok("Oh no", message, getActivity());
            }
        }
    }

    /**
     * Uploads the chosen picture to the profile image URL. A null result means success; anything
     * else is an error message to show.
     */
    public class UploadProfileImageTask extends AsyncTask<Void, Void, String> {

        private final InputStream inputStream;

        UploadProfileImageTask(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // getProfileImageUrl runs here on the background thread, reading the band info and
                // current member at upload time.
                ProfileService.uploadProfileImage(getProfileImageUrl(), inputStream);
                return null;
            } catch (ServiceException ex) {
                AnalyticsService.exception(ex);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String message) {
            if (message != null) {
                Alerts.ok("Oh no", message, getActivity());
            }
        }
    }
}
