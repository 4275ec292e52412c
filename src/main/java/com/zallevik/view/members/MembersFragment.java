/*
 * Shows the band's other members in a grid and lets the user invite a new member or delete an
 * existing one through two sliding drawers. onCreateView wires every listener and starts
 * FetchMembersTask, whose result is stored in members and bound to the grid by setupAdapter.
 * Tapping a cell records selectedMember and opens the delete drawer, where a confirmation dialog
 * starts DeleteMemberTask. The invite drawer's form is validated before InviteMemberTask runs.
 * Both tasks hide their spinner when they finish and, on success, start a new fetch so the grid
 * shows the change.
 */
package com.zallevik.view.members;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.Member;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.AuthException;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.util.Alerts;
import com.zallevik.util.Keyboard;
import com.zallevik.view.LoginActivity;

import java.util.List;

public class MembersFragment extends Fragment {
    private View invitationProgressView;
    private Button sendInviteButton;
    private Button cancelAddMemberButton;
    private Button deleteMemberButton;
    private View deleteMemberProgressView;
    private Button cancelDeleteMemberButton;
    private GridView gridview;
    /**
     * Stays null until the first fetch finishes, and becomes null again after an auth failure;
     * setupAdapter turns null into an empty grid.
     */
    private List<Member> members;
    private MembersAdapter membersAdapter;

    /**
     * Set on each grid tap and read only when the delete confirmation is accepted, so it still
     * holds the last tapped member after the drawer closes.
     */
    private Member selectedMember;
    private EditText inviteeNickname;
    private EditText inviteeEmail;
    private SlidingDrawer addMemberDrawer;
    private SlidingDrawer deleteMemberDrawer;
    private View view;
    /**
     * Loaded once per onCreateView and applied by the adapter to every member icon it binds.
     */
    private Typeface fontAwesome;

    /**
     * Every view field is assigned before FetchMembersTask is started, so its completion callback
     * on the main thread finds the grid and drawers already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // load the icon font
        fontAwesome = Typeface.createFromAsset(getActivity()
                .getAssets(), "fontawesome-webfont.ttf");

        // inflate the view
        view = inflater.inflate(R.layout.fragment_members, container, false);

        // wire up the drawers
        deleteMemberDrawer = view.findViewById(R.id.deleteMemberDrawer);
        addMemberDrawer = view.findViewById(R.id.addMemberDrawer);

        // wire up the members grid
        gridview = view.findViewById(R.id.gridview);
        // Closes the invite drawer before opening the delete drawer so that only one drawer is
        // open, and hides the keyboard left up by the invite form.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Keyboard.hideKeyboard(getActivity());
                if(addMemberDrawer.isOpened()) {
                    addMemberDrawer.animateClose();
                }
                deleteMemberDrawer.animateOpen();
                // Assigned in the same main-thread call that opens the drawer, so the delete
                // button cannot be pressed before this is set.
                selectedMember = membersAdapter.getItem(position);
            }
        });

        // delete members
        deleteMemberButton = view.findViewById(R.id.deleteMemberButton);
        deleteMemberButton.setOnClickListener(view -> handleDeleteMemberButtonClick());

        cancelDeleteMemberButton = view.findViewById(R.id.cancelDeleteMemberButton);
        cancelDeleteMemberButton.setOnClickListener(view -> handleCancelDeleteMemberButtonClick());

        // background click
        view.findViewById(R.id.cardBackground)
                .setOnClickListener(view -> handleBackgroundClick());

        // invitation cancel
        cancelAddMemberButton = view.findViewById(R.id.cancelAddMemberButton);
        cancelAddMemberButton.setOnClickListener(view -> handleCancelAddMemberButtonClick());

        // invite members
        sendInviteButton = view.findViewById(R.id.sendInviteButton);
        sendInviteButton.setOnClickListener(view -> handleSendInviteButtonClick());

        inviteeNickname = view.findViewById(R.id.inviteeNickname);
        inviteeEmail = view.findViewById(R.id.inviteeEmail);
        invitationProgressView = view.findViewById(R.id.invitationProgressView);
        deleteMemberProgressView = view.findViewById(R.id.deleteMemberProgressView);

        // Fetches asynchronously; the grid stays empty until FetchMembersTask.onPostExecute calls
        // setupAdapter.
        new FetchMembersTask(getActivity()).execute();

        // log this to analytics
        AnalyticsService.log(AnalyticsService.Message.VIEW_MEMBERS);

        return view;
    }

    /**
     * Can run after the fragment has left its activity, because it is called from a task callback;
     * the guard stops it from building an adapter without a context.
     */
    private void setupAdapter() {
        if (getActivity() == null || view == null) {
            return;
        }

        if(members != null) {
            // A new adapter is built around the current list on every fetch, so the grid always
            // reflects the latest response rather than merging with the old one.
            membersAdapter = new MembersAdapter(members);
            gridview.setAdapter(membersAdapter);
        }
        else {
            gridview.setAdapter(null);
        }
    }

    private void handleCancelDeleteMemberButtonClick() {
        deleteMemberDrawer.animateClose();
    }

    /**
     * Closing the invite drawer also discards the typed nickname and email, so reopening it starts
     * from an empty form.
     */
    private void handleCancelAddMemberButtonClick() {
        Keyboard.hideKeyboard(getActivity());
        addMemberDrawer.animateClose();
        clearInvitationForm();
    }

    private void handleBackgroundClick() {
        Keyboard.hideKeyboard(getActivity());
        if(addMemberDrawer.isOpened()) {
            addMemberDrawer.animateClose();
        }
        if(deleteMemberDrawer.isOpened()) {
            deleteMemberDrawer.animateClose();
        }
        // Runs even if the invite drawer was already closed, which leaves the form empty either
        // way.
        clearInvitationForm();
    }

    /**
     * Both the name in the prompt and the id sent to DeleteMemberTask come from selectedMember.
     * Accepting shows the spinner before starting the task, while declining closes the delete
     * drawer.
     */
    private void handleDeleteMemberButtonClick() {
        Alerts.okOrCancelWithListener("Delete Member",
                String.format("Are you Sure you want to delete %s?", selectedMember.getName()), getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showDeleteMemberProgressSpinner(true);
                        new DeleteMemberTask(selectedMember.getId()).execute();
                    } },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleCancelDeleteMemberButtonClick();
                    }
                });
    }

    /**
     * Both fields are always checked, so both errors can appear at once. Focus goes to the last
     * field that failed: with nickname "" and email "bob", both errors show and the email field
     * gets focus because its check runs second.
     */
    private void handleSendInviteButtonClick() {
        // reset errors
        inviteeNickname.setError(null);
        inviteeEmail.setError(null);

        // store values at the time of the invite attempt
        String nickname = inviteeNickname.getText().toString();
        String email = inviteeEmail.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // check for a valid nickname
        if (TextUtils.isEmpty(nickname)) {
            inviteeNickname.setError("Please enter a valid nickname");
            focusView = inviteeNickname;
            cancel = true;
        }

        // check for a valid email
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            inviteeEmail.setError("Please enter a valid email address");
            focusView = inviteeEmail;
            cancel = true;
        }

        if (cancel) {
            // there was an error; don't attempt anything and focus the last form field with an error
            focusView.requestFocus();
        } else {
            // show a progress spinner, and send the invite task
            showInvitationProgressSpinner(true);
            // The spinner is shown before the task starts, so the form and buttons are hidden
            // while the request is in flight and cannot be submitted twice.
            new InviteMemberTask(nickname, email).execute();
        }
    }

    /**
     * Clears the Editable contents in place, which keeps the field objects and their listeners
     * unchanged.
     */
    private void clearInvitationForm()
    {
        inviteeNickname.getText().clear();
        inviteeEmail.getText().clear();
    }

    /**
     * Recycles convertView when the grid passes one in. Because of that, the font, icon and name
     * are set again on every bind instead of only when a view is first inflated.
     */
    private class MembersAdapter extends ArrayAdapter<Member> {
        public MembersAdapter(List<Member> members) {
            // Resource id 0 is passed because getView inflates its own layout and never uses
            // ArrayAdapter's default one.
            super(getActivity(), 0, members);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.grid_item_member, null);
            }

            // configure the view for this item
            Member item = getItem(position);
            TextView memberIcon = convertView.findViewById(R.id.memberIcon);
            // set the custom font
            memberIcon.setTypeface(fontAwesome);
            // set the fa icon
            memberIcon.setText(R.string.fa_user);
            ((TextView)convertView.findViewById(R.id.memberName)).setText(item.getName());

            return convertView;
        }
    }

    /**
     * Represents an asynchronous task to delete a member
     */
    public class DeleteMemberTask extends AsyncTask<Void, Void, String> {

        /**
         * The constructor's Long is unboxed into this primitive once, when the task is created.
         */
        private final long memberId;

        DeleteMemberTask(Long memberId) {
            this.memberId = memberId;
        }

        /**
         * Returns null on success, or the ServiceException message on failure. onPostExecute
         * treats an empty result as success and shows any other string to the user.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                BandService.deleteMember(memberId);
                // log to analytics on success
                AnalyticsService.log(AnalyticsService.Message.DELETE_MEMBER);
            } catch (ServiceException ex) {
                AnalyticsService.exception(ex);
                // return the ServiceException message to display back to the user
                return ex.getMessage();
            }

            return null;
        }
        /**
         * Runs on the main thread. The spinner is hidden on both paths, and success also triggers
         * a fresh fetch so the deleted member disappears from the grid.
         */
        @Override
        protected void onPostExecute(final String error) {
            // A fragment no longer attached has no screen to show the result on.
            if (getActivity() == null) {
                return;
            }
            showDeleteMemberProgressSpinner(false);

            if (TextUtils.isEmpty(error)) {
                new FetchMembersTask(getActivity()).execute();

                Alerts.ok("Member Deleted", "You can invite this member again later if you wish.", getActivity());
                deleteMemberDrawer.animateClose();
            } else {
                Alerts.ok("Oh no", error, getActivity());
            }
        }

        /**
         * Restores the delete and cancel buttons if the task is cancelled, because onPostExecute
         * does not run then.
         */
        @Override
        protected void onCancelled() {
            showDeleteMemberProgressSpinner(false);
        }
    }

    /**
     * Represents an asynchronous task to invite a member
     */
    public class InviteMemberTask extends AsyncTask<Void, Void, String> {

        private final String name;
        private final String email;

        /**
         * Holds the values captured when the invite was validated, so edits made while the request
         * runs do not change what is sent.
         */
        InviteMemberTask(String name, String email) {
            this.name = name;
            this.email = email;
        }

        /**
         * Follows the same null-or-message convention as DeleteMemberTask.doInBackground.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                BandService.inviteMember(name, email);
                // log to analytics on success
                AnalyticsService.log(AnalyticsService.Message.INVITE_MEMBER);
            } catch (ServiceException ex) {
                AnalyticsService.exception(ex);
                // return the ServiceException message to display back to the user
                return ex.getMessage();
            }

            return null;
        }
        @Override
        protected void onPostExecute(final String error) {
            // Skips all UI work once the fragment has no activity, since the alerts and drawer
            // need one.
            if (getActivity() == null) {
                return;
            }
            showInvitationProgressSpinner(false);

            if (TextUtils.isEmpty(error)) {
                // On success the form is cleared and the grid refreshed before the alert appears.
                // On failure the typed values are kept so the user can correct them and retry.
                clearInvitationForm();
                new FetchMembersTask(getActivity()).execute();

                Alerts.ok("Invitation Sent", "New members will receive an activation email.", getActivity());
                Keyboard.hideKeyboard(getActivity());
                addMemberDrawer.animateClose();
            } else {
                Alerts.ok("Oh no", error, getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            showInvitationProgressSpinner(false);
        }
    }

    /**
     * Visibility is set right away and then set again in the end listener. Each call replaces the
     * previous listener on the same animator, so after quick show(true) then show(false) calls the
     * views end in the later state. With show true, both buttons end GONE at alpha 0 and the
     * spinner ends VISIBLE at alpha 1.
     */
    private void showDeleteMemberProgressSpinner(final boolean show) {
        // fade the buttons out and the progress spinner in (or the reverse)
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        deleteMemberButton.setVisibility(show ? View.GONE : View.VISIBLE);
        deleteMemberButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                deleteMemberButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        cancelDeleteMemberButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelDeleteMemberButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelDeleteMemberButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        deleteMemberProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        deleteMemberProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                deleteMemberProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Works the same way as showDeleteMemberProgressSpinner, but for the whole invite form: both
     * text fields and both buttons are hidden together while the progress view is shown.
     */
    public void showInvitationProgressSpinner(final boolean show) {
        // fade the form out and the progress spinner in (or the reverse)
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        inviteeNickname.setVisibility(show ? View.GONE : View.VISIBLE);
        inviteeNickname.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                inviteeNickname.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        inviteeEmail.setVisibility(show ? View.GONE : View.VISIBLE);
        inviteeEmail.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                inviteeEmail.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        cancelAddMemberButton.setVisibility(show ? View.GONE : View.VISIBLE);
        cancelAddMemberButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelAddMemberButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        sendInviteButton.setVisibility(show ? View.GONE : View.VISIBLE);
        sendInviteButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sendInviteButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        invitationProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        invitationProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                invitationProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Keeps a Context so it can still start the login screen on an auth failure. It takes its own
     * context instead of calling getActivity from the background thread.
     */
    private class FetchMembersTask extends AsyncTask<Void, Void, List<Member>> {
        private Context mContext;

        public FetchMembersTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<Member> doInBackground(Void...params) {
            // Returns null after redirecting to login on an AuthException. onPostExecute stores
            // that null, which clears the grid.
            try {
                // fetch and return the other band members (other than the current user)
                return BandService.getOtherMembers().getMembers();
            } catch (AuthException e) {
                // track the error on analytics
                AnalyticsService.exception(e);
                // redirect to the login screen
                Intent loginActivityIntent = new Intent(mContext, LoginActivity.class);
                // If LoginActivity is already in the task's back stack, the activities above it
                // are finished instead of a second copy being stacked.
                loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(loginActivityIntent);
                return null;
            }
        }

        /**
         * members is assigned even when the fragment is detached. Only setupAdapter's guard stops
         * the grid from being touched then.
         */
        @Override
        protected void onPostExecute(List<Member> response) {
            // store the members when complete
            members = response;
            // set up the members adapter
            setupAdapter();
        }
    }
}
