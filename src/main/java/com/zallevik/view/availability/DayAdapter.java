/*
 * Fills one horizontally scrolling row of day columns for a single month, chosen by index into the
 * model that AvailabilityService holds statically. Each column is a vertical stack of day number,
 * day name, then one icon per member in the month's member order. Each icon's view id records its
 * state (0 unknown, 1 available, 2 unavailable) and its tag records the bound date. Tapping the
 * first member's icon starts an UpdateAvailabilityTask. The task shows the next state at once,
 * sends it to the service in the background, and restores the earlier state with an alert if the
 * call fails.
 */
package com.zallevik.view.availability;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.R;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.availability.AvailabilityService;
import com.zallevik.service.exceptions.RestException;
import com.zallevik.util.Alerts;
import com.zallevik.view.availability.model.AvailabilityMonth;

import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.MyViewHolder> {

    /**
     * Icon text colors for the unavailable, available and unknown states; the dark grey shades
     * weekend cells.
     */
    private static final int COLOR_RED = Color.parseColor("#F2654E");
    public static final int COLOR_GREEN = Color.parseColor("#8FCC85");
    public static final int COLOR_GREY = Color.parseColor("#eeeeee");
    public static final int COLOR_DARK_GREY = Color.parseColor("#dddddd");
    /**
     * Index into AvailabilityService's month list; every count, create and bind call here reads
     * the month at this index, so it must be set before those calls run.
     */
    private int availabilityMonthIndex;

    /**
     * Changing the index alone does not redraw; AvailabilityAdapter follows this call with
     * notifyDataSetChanged.
     */
    public void setAvailabilityMonth(int availabilityMonth) {
        this.availabilityMonthIndex = availabilityMonth;
    }

    public DayAdapter(int availabilityMonth) {
        this.availabilityMonthIndex = availabilityMonth;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout columnView = createDayColumnView(context);
        return new MyViewHolder(columnView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder dayViewHolder, int position) {
        LinearLayout clm = dayViewHolder.dayColumnView;
        // Update the day column container with the new model
        AvailabilityMonth availabilityMonth = AvailabilityService.getAvailabilityModel().getAvailabilityMonths().get(availabilityMonthIndex);
        AvailabilityMonth.Day availabilityDay = availabilityMonth.getDays().get(position);
        // Children 0 and 1 are the day number and day name views that createDayColumnView adds
        // first.
        TextView dayNumberTv = (TextView) clm.getChildAt(0);
        String dayNumber = availabilityDay.getDayNumber();
        dayNumberTv.setText(dayNumber);
        TextView dayNameTv = (TextView) clm.getChildAt(1);
        String dayName = availabilityDay.getDayName();
        dayNameTv.setText(dayName);
        if (availabilityDay.isWeekend()) {
            dayNumberTv.setBackgroundColor(COLOR_DARK_GREY);
            dayNameTv.setBackgroundColor(COLOR_DARK_GREY);
        } else {
            dayNumberTv.setBackgroundColor(Color.WHITE);
            dayNameTv.setBackgroundColor(Color.WHITE);
        }

        List<AvailabilityMonth.Member> memberList = availabilityMonth.getMembers();
        int memberContainerIndex = 2; // The actual icon views start from index 2, after date and name.
        for (AvailabilityMonth.Member member : memberList) {
            // Looks up availability by member email in the day's map; a missing entry or any value
            // other than "available" or "unavailable" shows as unknown.
            String memberAvailability = availabilityDay.getMemberAvailabilities().get(member.getEmail());

            // Expects the column to hold an icon for every member of the bound month, in the order
            // createDayColumnView built them.
            TextView memberAvailabilityBtn = (TextView) clm.getChildAt(memberContainerIndex);
            // The tag carries this day's date to the click listener, which sends it along with the
            // new status.
            memberAvailabilityBtn.setTag(availabilityDay.getDateString());
            if ("available".equals(memberAvailability)) {
                memberAvailabilityBtn.setText(TICK_ICON);
                memberAvailabilityBtn.setTextColor(COLOR_GREEN);
                // The click listener and UpdateAvailabilityTask decide the next state from this
                // id, not from the icon text.
                memberAvailabilityBtn.setId(1 /*AVAILABLE*/);
            } else if ("unavailable".equals(memberAvailability)) {
                memberAvailabilityBtn.setText(CROSS_ICON);
                memberAvailabilityBtn.setTextColor(COLOR_RED);
                memberAvailabilityBtn.setId(2 /*UNAVAILABLE*/);
            } else {
                memberAvailabilityBtn.setText(QUESTION_MARK_ICON);
                memberAvailabilityBtn.setTextColor(COLOR_GREY);
                memberAvailabilityBtn.setId(0 /*UNKNOWN*/);
            }
            memberContainerIndex++;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int size = 0;
        // An index past the last month gives an empty row; for example, with 3 months, index 3
        // exceeds 2 and yields 0 days.
        if (availabilityMonthIndex > AvailabilityService.getAvailabilityModel().getAvailabilityMonths().size() - 1) {
            size = 0;
        } else {
            size = AvailabilityService.getAvailabilityModel().getAvailabilityMonths().get(availabilityMonthIndex).getDays().size();
        }
        return size;
    }

    /**
     * A simple ViewHolder that caches references to child views.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout dayColumnView;

        public MyViewHolder(LinearLayout v) {
            super(v);
            dayColumnView = v;
        }
    }


    /**
     * Rounds to the nearest pixel: at density 2.0, 50 dp gives 50 * 2.0 + 0.5 = 100.5, which
     * truncates to 100.
     */
    private int dpToPixels(Context context, int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    private LinearLayout createDayColumnView(Context context) {
        // Update the day column container with the new model
        AvailabilityMonth availabilityMonth = AvailabilityService.getAvailabilityModel().getAvailabilityMonths().get(availabilityMonthIndex);
        // The typeface is read from the app's assets for each new column and applied to every
        // member icon in it.
        Typeface fontAwesome = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        LinearLayout dayColumnLinearLayout = new LinearLayout(context);
        // Each column is 50 dp wide, the same width set on each icon.
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(dpToPixels(context, 50), ViewGroup.LayoutParams.WRAP_CONTENT);
        dayColumnLinearLayout.setLayoutParams(lp1);
        dayColumnLinearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView dayNumberTv = new TextView(context);
        dayNumberTv.setText("");
        dayNumberTv.setTextSize(18);
        dayNumberTv.setBackgroundColor(Color.WHITE);
        dayNumberTv.setTextColor(Color.parseColor("#444444"));
        dayNumberTv.setTypeface(null, Typeface.BOLD);
        // The 30 dp day number plus the 20 dp day name below it total the 50 dp that the blank top
        // cell spans in AvailabilityAdapter's names column.
        dayNumberTv.setHeight(dpToPixels(context, 30));
        dayNumberTv.setGravity(Gravity.CENTER);

        dayColumnLinearLayout.addView(dayNumberTv);

        TextView dayNameTv = new TextView(context);
        dayNameTv.setText("");
        dayNameTv.setTextSize(12);
        dayNameTv.setBackgroundColor(Color.WHITE);
        dayNameTv.setTextColor(Color.parseColor("#444444"));
        dayNameTv.setTypeface(null, Typeface.BOLD);
        dayNameTv.setHeight(dpToPixels(context, 20));
        dayNameTv.setGravity(Gravity.CENTER);

        dayColumnLinearLayout.addView(dayNameTv);

        // Add remaining views to day column container
        List<AvailabilityMonth.Member> memberList = availabilityMonth.getMembers();
        // The icon count is fixed here from the month current at creation, one per member, and
        // each icon starts as unknown until bound.
        boolean isFirstElement = true;
        for (AvailabilityMonth.Member member : memberList) {
            TextView memberIconTv = new TextView(context);
            memberIconTv.setText(QUESTION_MARK_ICON);
            memberIconTv.setTextColor(COLOR_GREY);
            memberIconTv.setWidth(dpToPixels(context, 50));
            memberIconTv.setHeight(dpToPixels(context, 50));
            memberIconTv.setTextSize(38);
            memberIconTv.setGravity(Gravity.CENTER);
            memberIconTv.setTypeface(fontAwesome);
            if (!isFirstElement) {
                // A disabled view does not fire its click listener, so only the first member's
                // icons respond to taps; the rest are also drawn at half opacity.
                memberIconTv.setEnabled(false);
                memberIconTv.setAlpha(0.5f);
            }

            // Chooses the next state from the icon's id: 0 (unknown) sends "available", 1
            // (available) sends "unavailable", and any other id, such as 2, leaves status empty,
            // which onPreExecute shows as unknown.
            memberIconTv.setOnClickListener((View view) -> {
                String status = "";
                if (memberIconTv.getId() == 0 /*UNKNOWN*/) {
                    status = "available";
                } else if (memberIconTv.getId() == 1 /*AVAILABLE*/) {
                    status = "unavailable";
                }
                // The date is read from the tag at tap time, so a recycled column sends the date
                // of the day it is currently bound to.
                String date = (String) memberIconTv.getTag();
                UpdateAvailabilityTask task = new UpdateAvailabilityTask(context, date, status, memberIconTv);
                task.execute();

            });

            dayColumnLinearLayout.addView(memberIconTv);
            isFirstElement = false;
        }
        return dayColumnLinearLayout;
    }

    // Updates a member's availability for a date; onPostExecute receives a non-null message
    // on failure and restores the icon's previous state.
    public class UpdateAvailabilityTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String date;
        private final String status;
        private final int idBeforeUpdate;
        private final CharSequence iconBeforeUpdate;
        private final int colorBeforeUpdate;
        private final TextView availabilityIcon;

        UpdateAvailabilityTask(Context context, String date, String status, TextView availabilityIcon) {
            this.context = context;
            this.date = date;
            this.status = status;
            this.availabilityIcon = availabilityIcon;

            // Captures the pre-tap id, text and color here, before execute() runs onPreExecute and
            // overwrites them, so onPostExecute can put them back on failure.
            idBeforeUpdate = availabilityIcon.getId();
            iconBeforeUpdate = availabilityIcon.getText();
            colorBeforeUpdate = availabilityIcon.getCurrentTextColor();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Applies the requested state before the network call so the tap shows at once; the
            // branches map status to icon, color and id the same way onBindViewHolder does.
            if ("available".equals(status)) {
                availabilityIcon.setId(1 /*AVAILABLE*/);
                availabilityIcon.setText(TICK_ICON);
                availabilityIcon.setTextColor(COLOR_GREEN);
            } else if ("unavailable".equals(status)) {
                availabilityIcon.setId(2 /*UNAVAILABLE*/);
                availabilityIcon.setText(CROSS_ICON);
                availabilityIcon.setTextColor(COLOR_RED);
            } else {
                availabilityIcon.setText(QUESTION_MARK_ICON);
                availabilityIcon.setTextColor(COLOR_GREY);
                availabilityIcon.setId(0 /*UNKNOWN*/);
            }

            // Loads the bounce animation through the application context and plays it on the
            // tapped icon.
            Animation bounceAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.bounce_animation);
            availabilityIcon.startAnimation(bounceAnimation);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs off the main thread; a RestException is logged and its message returned,
                // while success returns null.
                AvailabilityService availabilityService = new AvailabilityService();
                availabilityService.updateAvailability(date, status);
            } catch (RestException e) {
                AnalyticsService.exception(e);
                return e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final String errorMessage) {
            // A non-null message means failure: the icon gets back its pre-tap id, text and color,
            // and an empty message is replaced by a generic one in the alert.
            if (errorMessage != null) {
                availabilityIcon.setId(idBeforeUpdate);
                availabilityIcon.setText(iconBeforeUpdate);
                availabilityIcon.setTextColor(colorBeforeUpdate);
                Alerts.ok("Oh no", TextUtils.isEmpty(errorMessage) ? "Error updating availability." : errorMessage, context);
            }
        }
        @Override
        protected void onCancelled() {}
    }


    /**
     * Icon texts drawn with the typeface set on each member icon; the bind, click and task code
     * tell states apart by view id, not by these strings.
     */
    private static final String CROSS_ICON = "\uf057";
    private static final String TICK_ICON = "\uf058";
    private static final String QUESTION_MARK_ICON = "\uf059";
}
