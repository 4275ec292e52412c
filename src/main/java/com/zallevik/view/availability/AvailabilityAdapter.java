/*
 * Builds one vertical block per month of the availability model for an outer RecyclerView: a
 * month-name header above a horizontal row that holds a fixed column of member names and a nested
 * horizontal RecyclerView of day columns driven by a DayAdapter. All views are built in code when
 * a holder is created. onBindViewHolder then finds them by child index, so the order in which the
 * build methods add children is a contract with the bind step. Binding only sets the header text
 * and points the nested DayAdapter at the bound position. The day adapter then reads that month
 * from AvailabilityService rather than from the model held here.
 */
package com.zallevik.view.availability;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.view.availability.model.AvailabilityModel;
import com.zallevik.view.availability.model.AvailabilityMonth;

import java.util.List;

/**
 * Consumer of the availability model, for viewing/editing what members are available for each day
 * per month.
 *
 * This is the date selection table, where colored icons are displayed by date.
 */
public class AvailabilityAdapter extends RecyclerView.Adapter<AvailabilityAdapter.MyViewHolder> {

    /**
     * Model whose month list gives the item count and header text, and which is also read once per
     * holder creation to build the member names column; when it is null the list shows no items.
     */
    private AvailabilityModel availabilityFullDataSet;

    public AvailabilityAdapter(AvailabilityModel myDataset) {
        this.availabilityFullDataSet = myDataset;
    }

    /**
     * Replacing the model does not notify the RecyclerView, so the list redraws only after the
     * caller notifies it or sets the adapter again.
     */
    public void setAvailabilityModel(AvailabilityModel availabilityModel) {
        this.availabilityFullDataSet = availabilityModel;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Every holder gets its own freshly built view tree, including its own nested day
        // RecyclerView and DayAdapter, so a recycled month block keeps its nested adapter and only
        // has it repointed on bind.
        LinearLayout monthView = createMonthView(context);
        return new MyViewHolder(monthView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Leaves the holder untouched when there is no model or month list, the same case in which
        // getItemCount reports zero rows.
        if (availabilityFullDataSet == null || availabilityFullDataSet.getAvailabilityMonths() == null)
            return;

        LinearLayout monthLinearLayout = holder.monthView;
        // Get the month name and year
        AvailabilityMonth availabilityMonth = this.availabilityFullDataSet.getAvailabilityMonths().get(position);
        // Child 0 of the month view is the header TextView, which buildRootView adds before
        // anything else.
        TextView monthNameTv = (TextView) monthLinearLayout.getChildAt(0);
        String monthNameAndYear = availabilityMonth.getMonthNameAndYear();
        monthNameTv.setText(monthNameAndYear);

        // The month box container holds the member names column and the days RecyclerView
        LinearLayout monthBoxContainer = (LinearLayout) monthLinearLayout.getChildAt(1);
        // Child 1 of the box container is the day list because buildMonthBoxContainer calls
        // addMemberNamesColumn before addScrollableDaysGrid; swapping those calls would make this
        // cast fail.
        RecyclerView dayColumnRecyclerView = (RecyclerView) monthBoxContainer.getChildAt(1);
        // Point the day adapter at this month and refresh it
        DayAdapter dayAdapter = (DayAdapter) dayColumnRecyclerView.getAdapter();
        // The DayAdapter indexes months by the outer position, so position 2 makes it show the
        // third month of AvailabilityService's model; notifyDataSetChanged then makes the nested
        // list recount days and rebind every column for that month.
        dayAdapter.setAvailabilityMonth(position);
        dayAdapter.notifyDataSetChanged();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Zero when the model or its month list is null, otherwise one row per month; for example,
        // a model with 6 months yields 6 rows.
        int availabilityMonths = 0;
        if (availabilityFullDataSet != null && availabilityFullDataSet.getAvailabilityMonths() != null) {
            availabilityMonths = this.availabilityFullDataSet.getAvailabilityMonths().size();
        }
        return availabilityMonths;
    }

    /**
     * A simple ViewHolder that caches references to child views.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the month block; the bind code finds the header and the nested day list by child
         * index beneath it.
         */
        public LinearLayout monthView;

        public MyViewHolder(LinearLayout v) {
            super(v);
            monthView = v;
        }
    }


    /**
     * Converts DP to pixels when in code.
     * @param context caller context
     * @param dp density-independent pixels
     * @return pixels
     */
    private int dpToPixels(Context context, int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The header is added first and the box container second, which gives the child indices 0 and
     * 1 that onBindViewHolder reads.
     */
    private LinearLayout createMonthView(Context context) {
        LinearLayout monthViewOuterContainer = buildRootView(context);
        monthViewOuterContainer.addView(buildMonthBoxContainer(context));
        return monthViewOuterContainer;
    }

    private LinearLayout buildMonthBoxContainer(Context context) {
        Typeface fontAwesome = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        // The 50 px bottom padding is raw pixels, not dp.
        LinearLayout monthBoxContainer = linearLayout(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.HORIZONTAL);
        monthBoxContainer.setPadding(0,0, 0, 50);
        // Names are added before the day grid so they sit at the left and hold child index 0,
        // leaving the day list at index 1.
        addMemberNamesColumn(context, monthBoxContainer);
        addScrollableDaysGrid(context,fontAwesome, monthBoxContainer);

        return monthBoxContainer;
    }

    private void addScrollableDaysGrid(Context context, Typeface fontAwesome, LinearLayout monthBoxContainer) {
        // Each month block gets its own list, which scrolls its day columns horizontally,
        // independently of the vertical month list.
        RecyclerView dayRecyclerView = new RecyclerView(context);
        dayRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Declares that the nested list's own size does not depend on its content, so adapter
        // updates need not relayout it.
        dayRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false);

        dayRecyclerView.setLayoutManager(layoutManager);
        // Starts on month index 0; onBindViewHolder repoints it to the bound position.
        DayAdapter dayAdapter = new DayAdapter(0);
        dayRecyclerView.setAdapter(dayAdapter);

        monthBoxContainer.addView(dayRecyclerView);
    }

    /**
     * Adds buildDayNamesRow's row to the table at full width and content height.
     */
    private void addDayNamesRow(Context context, TableLayout tableLayout) {
        TableRow dayNameTableRow = buildDayNamesRow(context);
        tableLayout.addView(dayNameTableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds buildDayNumbersTableRow's row to the table at full width and content height.
     */
    private void addDaynumbersRow(Context context, TableLayout tableLayout) {
        TableRow dayNumberTableRow = buildDayNumbersTableRow(context);
        tableLayout.addView(dayNumberTableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addMemberNamesColumn(Context context, LinearLayout monthBoxContainer) {
        // Person names on far left under month name
        LinearLayout memberNames = buildMemberNamesColumn(context);
        // Added first, so the names column becomes child 0 of the box container.
        monthBoxContainer.addView(memberNames);
    }

    // build the row containing "Mon, Tue, Wed, etc."
    private TableRow buildDayNamesRow(Context context) {
        TableRow dayNamesTableRow = new TableRow(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixels(context, 20));
        dayNamesTableRow.setLayoutParams(lp);
        String dayNamesOfWeek[] = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        // Builds 31 cells, one per possible day of a month, and shades as weekend the cells where
        // j % 7 is 5 or 6, that is j = 5, 6, 12, 13 and so on, the sixth and seventh of each group
        // of seven.
        for (int j = 0; j < 31; j++) {
            TextView dayNameTv = new TextView(context);
            dayNameTv.setText(dayNamesOfWeek[0]);
            if ((j % 7 == 5) || (j % 7 == 6)) {
                dayNameTv.setBackgroundColor(Color.parseColor("#dddddd"));
                dayNameTv.setTextColor(Color.parseColor("#444444"));
            } else {
                dayNameTv.setBackgroundColor(Color.WHITE);
                dayNameTv.setTextColor(Color.parseColor("#555555"));
            }
            // Cell width matches the 50 dp width that DayAdapter gives each day column.
            dayNameTv.setWidth(dpToPixels(context, 50));
            dayNameTv.setHeight(dpToPixels(context, 20));
            dayNameTv.setTextSize(12);
            dayNameTv.setGravity(Gravity.CENTER);
            dayNameTv.setPadding(0,0,0,0);
            dayNamesTableRow.addView(dayNameTv);
        }
        return dayNamesTableRow;
    }

    // build the table row containing the day numbers
    private TableRow buildDayNumbersTableRow(Context context) {
        TableRow dayNumbersTableRow = new TableRow(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dayNumbersTableRow.setLayoutParams(lp);
        // Uses the same 31-cell layout and weekend rule as the day-name row, with cells labelled 1
        // to 31 from j + 1.
        for (int j = 0; j < 31; j++) {
            TextView dayNumberTv = new TextView(context);
            dayNumberTv.setText(String.valueOf(j + 1));
            if ((j % 7 == 5) || (j % 7 == 6)) { // Weekends a different button color
                dayNumberTv.setBackgroundColor(Color.parseColor("#dddddd"));
                dayNumberTv.setTextColor(Color.parseColor("#444444"));
            } else {
                dayNumberTv.setBackgroundColor(Color.WHITE);
                dayNumberTv.setTextColor(Color.parseColor("#555555"));
            }
            dayNumberTv.setWidth(dpToPixels(context, 50));
            dayNumberTv.setHeight(dpToPixels(context, 30));
            dayNumberTv.setTextSize(18);
            dayNumberTv.setGravity(Gravity.CENTER);
            // The 10 px top padding is raw pixels, not converted from dp.
            dayNumberTv.setPadding(0,10,0,0);

            dayNumbersTableRow.addView(dayNumberTv);
        }
        return dayNumbersTableRow;
    }

    /**
     * Creates a column of member names in line with the months
     */
    private LinearLayout buildMemberNamesColumn(Context context) {
        LinearLayout memberNamesLinearLayout = new LinearLayout(context);
        // Fixed at 100 dp wide whatever the name lengths, with height following the number of
        // names.
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(dpToPixels(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT);
        memberNamesLinearLayout.setLayoutParams(lp1);
        memberNamesLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Get the dummy name view
        TextView nameView = new TextView(context);
        nameView.setText("");
        nameView.setBackgroundColor(Color.parseColor("#224466"));
        nameView.setTextSize(16);
        nameView.setTextColor(Color.WHITE);
        nameView.setPadding(5,5,5,5);
        // The blank top cell is 50 dp tall, the 30 dp day number plus the 20 dp day name of each
        // DayAdapter column, so each following name row starts level with its member's icon.
        nameView.setHeight(dpToPixels(context, 50));
        nameView.setGravity(Gravity.CENTER);

        memberNamesLinearLayout.addView(nameView);

        // Names come from the first month only, and only when the holder is created; binding never
        // rebuilds this column, so every month block lists month 0's members in that order, and a
        // non-null month list is expected to hold at least one month.
        if (availabilityFullDataSet != null && availabilityFullDataSet.getAvailabilityMonths() != null) {
            AvailabilityMonth availabilityMonth = availabilityFullDataSet.getAvailabilityMonths().get(0);
            List<AvailabilityMonth.Member> memberList = availabilityMonth.getMembers();
            boolean isFirstElement = true;
            for (AvailabilityMonth.Member member : memberList) {
                TextView memberNameTextView = new TextView(context);
                String name = member.getName();
                memberNameTextView.setText(name);
                memberNameTextView.setTextSize(16);
                memberNameTextView.setBackgroundColor(Color.WHITE);
                memberNameTextView.setTextColor(Color.parseColor("#444444"));
                memberNameTextView.setTypeface(null, Typeface.BOLD);
                // Each 50 dp row matches the 50 dp icon height in DayAdapter, so a name stays
                // beside that member's icons down the grid.
                memberNameTextView.setHeight(dpToPixels(context, 50));
                memberNameTextView.setGravity(Gravity.CENTER);

                // Dim every member after the first
                if (!isFirstElement) {
                    // This matches DayAdapter, which dims and disables the icons of every member
                    // after the first.
                    memberNameTextView.setAlpha(0.5f);
                }

                memberNamesLinearLayout.addView(memberNameTextView);
                isFirstElement = false;
            }
        }

        return memberNamesLinearLayout;
    }

    /**
     * The overall vertical container, starting with the month name header.
     */
    private LinearLayout buildRootView(Context context) {
        // Outer vertical LinearLayout
        LinearLayout monthViewOuterContainer = linearLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.VERTICAL);
        // The header becomes child 0 of the outer container; createMonthView then appends the box
        // container as child 1.
        monthViewOuterContainer.addView(buildMonthNameHeader(context));
        return monthViewOuterContainer;
    }

// HELPERS ************************************************************************************

    private LinearLayout linearLayout(Context context, int width, int height, int orientation) {
        // Sets only size and orientation; padding and children are left to callers.
        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(orientation);
        return linearLayout;
    }

    /**
     * Table counterpart of linearLayout that sets only the size.
     */
    private TableLayout tableLayout(Context context, int width, int height) {
        TableLayout tableLayout = new TableLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        tableLayout.setLayoutParams(lp);
        return tableLayout;
    }

    /**
     * The text is filled in when the row is bound.
     */
    private TextView buildMonthNameHeader(Context context) {
        // Month name header, filled in on bind
        TextView nameView = new TextView(context);
        // A 45 dp tall header spanning the full width; its text stays empty until onBindViewHolder
        // sets the month name and year.
        nameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(context, 45)));
        nameView.setText("");
        nameView.setTextColor(Color.WHITE);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(18);
        nameView.setTypeface(null, Typeface.BOLD);
        nameView.setBackgroundColor(Color.parseColor("#224466"));
        return nameView;
    }




}
