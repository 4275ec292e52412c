/*
 * Binds setlist entries to rows that start playback when tapped, and applies the drag reorders and
 * swipe deletions reported by the touch callback. It works on the same entry list the activity
 * holds, so changes made by either are seen by both. A deletion removes its row only after the
 * background service call succeeds, while a reorder is applied to the list and animated
 * immediately. Tapping a row reaches into the activity's static drawers to hide the song picker
 * and open the player.
 */
package com.zallevik.view.setlists;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.R;
import com.zallevik.model.SetlistEntry;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.files.FileSynchronizer;
import com.zallevik.service.setlists.SetlistService;
import com.zallevik.util.Alerts;
import com.zallevik.util.AudioPlayer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class SetlistRecyclerViewAdapter extends RecyclerView.Adapter<SetlistRecyclerViewAdapter.SetlistViewHolder> implements SetlistActivityRecycled.ActionCompletionContract {
    private static final String TAG = "SetlistRecyclerViewAdap";

    private List<SetlistEntry> entries;
    private Context context;
    private ItemTouchHelper touchHelper;

    /**
     * Play button inside the activity's player drawer, looked up once so that a row tap can switch
     * it to the pause icon.
     */
    private ImageButton playerPlayButton;

    public class SetlistViewHolder extends RecyclerView.ViewHolder {
        CircleImageView image;
        TextView songName;
        ImageView reorderView;
        RelativeLayout parentLayout;

        public SetlistViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.lp_image);
            songName = itemView.findViewById(R.id.song_name);
            reorderView = itemView.findViewById(R.id.imageview_reorder);
            parentLayout = itemView.findViewById(R.id.parent_layout);
        }
    }

    /**
     * Must be constructed after SetlistActivityRecycled.playerDrawer is assigned, since the play
     * button is found inside that drawer.
     */
    public SetlistRecyclerViewAdapter(List<SetlistEntry> entries, Context context) {
        this.entries = entries;
        this.context = context;
        playerPlayButton = SetlistActivityRecycled.playerDrawer.findViewById(R.id.play_button);
    }

    @Override
    public SetlistViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.setlist_recycled_list_item, viewGroup, false);
        SetlistViewHolder viewHolder = new SetlistViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SetlistViewHolder holder, final int position) {
        holder.songName.setText(entries.get(position).getSongName());
        holder.parentLayout.setOnClickListener(view -> {
            String filePath = FileSynchronizer.getSongFilePath(entries.get(holder.getAdapterPosition()).getSongId());
            if (filePath != null) {
                AudioPlayer.play(filePath);
                playerPlayButton.setImageResource(R.drawable.player_pause_button);
            }
            // The song drawer stays hidden while the player is open; the activity's play button
            // shows it again when it stops playback.
            if(!SetlistActivityRecycled.playerDrawer.isOpened()) {
                SetlistActivityRecycled.songDrawer.setVisibility(View.GONE);
                SetlistActivityRecycled.playerDrawer.animateOpen();
            }
        });
        // Pressing the reorder handle starts a drag at once; returning false leaves the touch
        // event unconsumed.
        holder.reorderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        SetlistEntry current = entries.get(oldPosition);
        entries.remove(oldPosition);
        entries.add(newPosition, current);
        notifyItemMoved(oldPosition, newPosition);
        new ReorderSetlistEntriesTask(context, oldPosition, newPosition).execute();
    }

    @Override
    public void onViewSwiped(int position) {
        new DeleteSetlistEntryTask(context, position).execute();
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Deletes the entry that was at position when swiped through SetlistService on a background
     * thread. On success it removes that entry from the list and animates the removal; otherwise
     * it shows the error in a dialog and shows the row again.
     */
    public class DeleteSetlistEntryTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private final SetlistEntry entry;

        DeleteSetlistEntryTask(Context context, int position) {
            this.context = context;
            this.entry = entries.get(position);

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            try {
                SetlistService.deleteSetlistEntry(entry.getId());
                result = null;
            } catch (ServiceException se) {
                AnalyticsService.exception(se);
                result = se.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String error) {
            if (TextUtils.isEmpty(error)) {
                int index = entries.indexOf(entry);
                entries.remove(index);
                notifyItemRemoved(index);
            } else {
                notifyItemChanged(entries.indexOf(entry));
                Alerts.ok("Oh no", error, context);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Passes SetlistService.reorderSetlistEnties the setlist id of whichever entry sits at
     * oldPosition when the background step runs; both success and failure show a dialog.
     */
    public class ReorderSetlistEntriesTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private final int oldPosition;
        private final int newPosition;

        ReorderSetlistEntriesTask(Context context, int oldPosition, int newPosition) {
            this.context = context;
            this.oldPosition = oldPosition;
            this.newPosition = newPosition;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            try {
                SetlistService.reorderSetlistEnties(entries.get(oldPosition).getSetlistId());
                result = null;
            } catch (ServiceException se) {
                AnalyticsService.exception(se);
                result = se.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String error) {
            if (TextUtils.isEmpty(error)) {
                Alerts.ok("Set List Entries Reordered", "Set List Entries have been reordered.", context);
            } else {
                Alerts.ok("Oh no", error, context);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
