/*
 * Chat screen that loads the full message list once when its view is built. While resumed, it
 * polls every 10 seconds for messages newer than lastMessageId, and it sends whatever is typed
 * into the message box. REST calls run in AsyncTasks. Their results are merged on the UI thread
 * into the shared messages list that backs MessageAdapter. After each merge, lastMessageId is
 * recomputed as the highest id in the list, so the next poll asks only for messages after it. A
 * RestException in the send, update or fetch task sends the user to LoginActivity. Each row that
 * is drawn starts its own profile-image download.
 */
package com.zallevik.view.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zallevik.R;
import com.zallevik.model.Message;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.RestException;
import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.service.message.MessageService;
import com.zallevik.view.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessagesFragment extends Fragment {

        private BandService bandService = new BandService();

        private View view;

        private MessageAdapter messagesAdapter;
        private ListView messagesListView;
        /**
         * Stays null until FetchMessagesTask delivers a result, and stays null if that fetch
         * fails. The send and update tasks skip merging while it is null.
         */
        private List<Message> messages;

        /**
         * Static, so one value is shared by all instances and outlives a recreated fragment. It is
         * 0 until a list has been loaded or a message sent.
         */
        public static long lastMessageId;

        private Button sendButton;
        private EditText messageBox;

        /**
         * The Handler is bound to the thread that builds the fragment. The polling runnable
         * therefore runs there, and that thread is also where AsyncTask.execute is meant to be
         * called.
         */
        private Handler handler = new Handler();
        /**
         * Re-posts itself after each run, which gives one UpdateMessagesTask every 10000 ms until
         * onPause removes it.
         */
        private Runnable runnable = new Runnable() {
                @Override
                public void run() {
                        (new UpdateMessagesTask(getActivity())).execute();
                        handler.postDelayed(this, 10000);
                }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                view = inflater.inflate(R.layout.fragment_messages, container, false);

                messagesListView = view.findViewById(R.id.messagesList);

                setHasOptionsMenu(false);

                messageBox = view.findViewById(R.id.messageBox);
                sendButton = view.findViewById(R.id.sendButton);

                Typeface fa = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

                sendButton.setTypeface(fa);
                // Starts disabled and dimmed because the box starts empty. The TextWatcher below
                // then keeps the enabled state in step with the box's content.
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.25f);

                messageBox.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                        @Override
                        public void afterTextChanged(Editable editable) {
                                // Any character, including whitespace, counts as content and
                                // enables sending.
                                if(editable.length() > 0) {
                                        sendButton.setEnabled(true);
                                        sendButton.setAlpha(1f);
                                } else {
                                        sendButton.setEnabled(false);
                                        sendButton.setAlpha(0.25f);
                                }
                        }
                });

                sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                                // Disable button and text area
                                sendButton.setEnabled(false);
                                sendButton.setAlpha(0.25f);
                                // The box is disabled so its text cannot change before the delayed
                                // runnable reads it. SendMessageTask.onPostExecute enables it
                                // again.
                                messageBox.setEnabled(false);

                                // Post the message contained in text area
                                Handler handler = new Handler();
                                // The text is read when this runnable fires, 100 ms after the
                                // click, and is passed as the task's single argument, strings[0].
                                handler.postDelayed(new Runnable() {
                                        public void run() {
                                                (new SendMessageTask(getContext())).execute(messageBox.getText().toString());
                                        }
                                }, 100);
                        }
                });

                (new FetchMessagesTask(getActivity())).execute();

                AnalyticsService.log(AnalyticsService.Message.VIEW_MESSAGE);

                return view;
        }

        @Override
        public void onResume() {
                super.onResume();
                // The first poll comes 10 s after resuming. removeCallbacks in onPause drops the
                // pending post, so polling stops while paused and only one chain runs after each
                // resume.
                handler.postDelayed(runnable, 10000);
        }

        @Override
        public void onPause() {
                super.onPause();
                handler.removeCallbacks(runnable);
        }

        private void setupAdapter() {
                // The fetch can finish after the fragment has lost its activity or view. In that
                // case nothing is bound.
                if(getActivity() == null || view == null) return;

                if(messages != null) {
                        messagesAdapter = new MessageAdapter(messages);
                        messagesListView.setAdapter(messagesAdapter);
                        // Jumps to the last row so the newest message is visible.
                        messagesListView.setSelection(messagesAdapter.getCount() - 1);
                        MessagesFragment.lastMessageId = findLastMessageId(messages);
                } else {
                        // A null list, as returned after a failed fetch, leaves the list view with
                        // no adapter.
                        messagesListView.setAdapter(null);
                }
        }

        /**
         * Takes the maximum id, not the last element's id, so list order does not matter. For
         * example, ids 3, 9, 5 give 9, and an empty list gives 0.
         */
        private long findLastMessageId(List<Message> messages) {
                long lastId = 0;
                for(Message message : messages) lastId = Math.max(lastId, message.getId());
                return lastId;
        }

        private class SendMessageTask extends AsyncTask<String,Void,Message> {

                private Context mContext;

                public SendMessageTask(Context context){
                        mContext = context;
                }

                @Override
                protected Message doInBackground(String... strings) {

                        Message messageResponse;
                        try {
                                MessageService service = new MessageService();
                                messageResponse = service.sendMessage(strings[0]);
                        } catch (RestException e) {
                                AnalyticsService.exception(e);
                                Intent login = new Intent(mContext, LoginActivity.class);
                                // Clear backstack
                                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(login);
                                return null;
                        }

                        return messageResponse;
                }


                @Override
                protected void onPostExecute(Message message) {

                        // The sent message is appended only when the initial list and adapter
                        // exist. After appending, lastMessageId includes the new message's id.
                        if(message != null && messages != null && messagesAdapter != null) {
                                messages.add(message);
                                lastMessageId = findLastMessageId(messages);
                                messagesAdapter.notifyDataSetChanged();
                                messagesListView.smoothScrollToPosition(messagesAdapter.getCount() - 1);
                        }

                        // Clean data after sending message
                        messageBox.setText("");
                        // The reset runs whether the send succeeded or not, so the box is always
                        // cleared and usable again.
                        messageBox.setEnabled(true);
                        messageBox.setAlpha(1f);
                        sendButton.setEnabled(false);
                        sendButton.setAlpha(0.25f);
                }
        }

        private class UpdateMessagesTask extends AsyncTask<Void,Void,List<Message>> {

                private Context mContext;

                public UpdateMessagesTask(Context context){
                        mContext = context;
                }

                @Override
                protected List<Message> doInBackground(Void... messages) {

                        List<Message> messagesResponse;
                        try {
                                MessageService service = new MessageService();
                                messagesResponse = service.getNewMessages(lastMessageId);
                        } catch (RestException e) {
                                AnalyticsService.exception(e);
                                Intent login = new Intent(mContext, LoginActivity.class);
                                // Clear backstack
                                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(login);
                                return null;
                        }

                        return messagesResponse;
                }

                @Override
                protected void onPostExecute(List<Message> messages) {
                        // Null or empty results are ignored. Results are also skipped if the
                        // initial fetch has not yet set up the list and adapter.
                        if(messages != null && messages.size() > 0
                                        && MessagesFragment.this.messages != null && messagesAdapter != null) {
                                Log.i(this.getClass().getName(), "SIZE: " + messages.size());
                                // Inserting at the current size appends, so new messages appear
                                // below the existing ones. The adapter holds this same list, so
                                // notifyDataSetChanged is enough to show them.
                                MessagesFragment.this.messages.addAll(MessagesFragment.this.messages.size(), messages);
                                MessagesFragment.lastMessageId = findLastMessageId(MessagesFragment.this.messages);
                                messagesAdapter.notifyDataSetChanged();
                                messagesListView.smoothScrollToPosition(messagesAdapter.getCount() - 1);
                        }
                }

        }

        private class FetchMessagesTask extends AsyncTask<Void,Void,List<Message>> {

                private Context mContext;

                public FetchMessagesTask(Context context){
                        mContext = context;
                }

                @Override
                protected List<Message> doInBackground(Void... messages) {

                        List<Message> messagesResponse;
                        try {
                                MessageService service = new MessageService();
                                messagesResponse = service.getMessages();
                        } catch (RestException e) {
                                AnalyticsService.exception(e);
                                Intent login = new Intent(mContext, LoginActivity.class);
                                // Clear backstack
                                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(login);
                                return null;
                        }

                        return messagesResponse;
                }

                @Override
                protected void onPostExecute(List<Message> messages) {
                        // Replaces the list even with null. setupAdapter then decides between
                        // binding the list and clearing the adapter.
                        MessagesFragment.this.messages = messages;
                        setupAdapter();
                }

        }

        private class DownloadMessageProfileImageTask extends AsyncTask<String, Void, Bitmap> {

                Bitmap icon = null;
                private ImageView bmImage;
                private String email;

                public DownloadMessageProfileImageTask(ImageView bmImage, String email) {
                        this.bmImage = bmImage;
                        this.email = email;
                }

                /**
                 * The image is looked up by the email given to the constructor; the varargs
                 * argument is not read. Any exception is logged and reported, and null is
                 * returned.
                 */
                protected Bitmap doInBackground(String... urls) {

                        try {
                                icon = FileSynchronizer.getProfilePicBitmap(email);
                        } catch (Exception e) {
                                AnalyticsService.exception(e);
                                Log.e("Error", String.valueOf(e.getMessage()));
                                e.printStackTrace();
                        }
                        return icon;
                }

                protected void onPostExecute(Bitmap result) {
                        // A null result leaves the ImageView showing whatever it already held.
                        if(result != null) {
                                bmImage.setImageBitmap(result);
                        }
                }
        }

        private class MessageAdapter extends ArrayAdapter<Message> {

                public MessageAdapter(List<Message> messages) {
                        // The resource id is 0 because getView inflates its own layout. The
                        // adapter is built on the fragment's messages list, which later appends
                        // are made to.
                        super(getActivity(), 0, messages);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                        // Recycled rows are reused, and each field is set again below, so no old
                        // content is left behind.
                        if(convertView == null) {
                                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_message, null);
                        }

                        Message message = getItem(position);
                        // The timestamp string is parsed as epoch milliseconds. An empty string
                        // falls back to 0. A non-numeric string makes Long.valueOf throw
                        // NumberFormatException.
                        long timestamp = TextUtils.isEmpty(message.getTimestamp()) ? 0 : Long.valueOf( message.getTimestamp() ).longValue();
                        Date timeDateMillis = new Date( timestamp );

                        TextView time = convertView.findViewById(R.id.messageTime);
                        // Shows only the hour on a 24-hour clock and the minute, in the device's
                        // default time zone.
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

                        time.setText(timeFormat.format(timeDateMillis));

                        TextView messageMemberName = convertView.findViewById(R.id.messageMemberName);
                        messageMemberName.setText(message.getName());

                        TextView messageTextView = convertView.findViewById(R.id.messageText);
                        messageTextView.setText(message.getText());
                        // LinkMovementMethod lets the user tap link spans inside the message text.
                        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                        ImageView profileImageView = convertView.findViewById(R.id.profileImageView);
                        // A new download starts on every getView call, including each time a
                        // recycled row is shown again.
                        new DownloadMessageProfileImageTask(profileImageView, message.getEmail()).execute();

                        return convertView;
                }
        }
}
