/*
 * Shows a form for creating a band and posts the entered name to the band-creation REST endpoint
 * through PostTask. Empty names are rejected on the field itself. While the request runs, the form
 * is hidden and a progress view is shown. The response handler always hides the progress view. On
 * success it saves the returned band's URL and opens MainActivity. On failure it brings the form
 * back and shows the server's error message in an alert.
 */
package com.zallevik.view.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.rest.Band;
import com.zallevik.rest.PostTask;
import com.zallevik.rest.ResponseHandler;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.util.Alerts;
import com.zallevik.util.Auth;
import com.zallevik.view.main.MainActivity;

public class AddBandFragment extends Fragment {

    private View view;
    private EditText bandName;
    private View addBandProgress;
    private View addBandForm;
    private BandService bandService = new BandService();

    public AddBandFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_band, container, false);

        bandName = view.findViewById(R.id.add_band_name);

        view.findViewById(R.id.addBandButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBand();
            }
        });

        addBandProgress = view.findViewById(R.id.addBandProgress);
        addBandForm     = view.findViewById(R.id.addBandForm);

        AnalyticsService.log(AnalyticsService.Message.VIEW_MESSAGE);

        return view;
    }

    /**
     * Validates the field, swaps the form for the progress view, then starts an asynchronous POST.
     * Everything after the request is done by the local handler class, which reverses the
     * visibility swap.
     */
    public void addBand() {

        boolean cancel = false;

        String name = bandName.getText().toString();
        // Clears any earlier error first, so a corrected name does not keep showing the old
        // message.
        bandName.setError(null);

        // TextUtils.isEmpty only catches a zero-length string, so a name made only of spaces
        // passes and is sent.
        if (TextUtils.isEmpty(name)) {
            bandName.setError("Please provide a valid band name.");
            bandName.requestFocus();
            cancel = true;
        }

        if(!cancel) {

            addBandProgress.setVisibility(View.VISIBLE);
            addBandForm.setVisibility(View.GONE);

            // Declared as a local class so it can reach the fragment's addBandProgress and
            // addBandForm fields when the response arrives.
            class AddNewBandResponseHandler implements ResponseHandler<Band> {

                Context context;

                public AddNewBandResponseHandler(Context context) {
                    this.context = context;
                }

                @Override
                public void handleResponse(Pair<Band, com.zallevik.model.rest.Error> response) {
                    addBandProgress.setVisibility(View.GONE);
                    // A non-null first element of the pair is treated as success; otherwise the
                    // Error in second supplies the alert text.
                    if(response.first != null) {
                        // The band URL is stored before MainActivity starts, so it is already
                        // saved when that screen opens.
                        Auth.saveCurrentBandUrl(context, response.first.getUrl());
                        Intent main = new Intent(context, MainActivity.class);
                        context.startActivity(main);
                    } else {
                        addBandForm.setVisibility(View.VISIBLE);
                        Alerts.ok("Oucha! 😶", response.second.getMessage(), context);
                    }
                }
            }

            // The context is captured now, at request time, and is later used to save the URL,
            // start the activity and show the alert.
            AddNewBandResponseHandler handler = new AddNewBandResponseHandler(this.getContext());
            (new PostTask<Band>("https://www.app-service.example/api/band/new",
                    new Band(bandName.getText().toString()), Band.class, handler)).execute();
        }
    }

    private void storeLoginToken(String token, Context context) {
        Auth.saveToken(context, token);
    }
}
