/*
 * Lists PlayerStats entries as rows with the day of month, the month name, a title built around
 * the average and a description counted in legs; entries saved by the user are shaded differently.
 * The localized "average" and "legs" words are looked up from the activity and handed to
 * PlayerStats to format. Each row's delete icon opens a confirmation dialog, and only its positive
 * button asks the hosting ProfileActivity to remove the stats by key.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.ProfileActivity;
import com.dorravia.dartsscoreboard.R;

import java.util.ArrayList;

import app.darts.match.PlayerStats;

public class UserStatAdapter extends ArrayAdapter {

    private Activity activity;
    private ArrayList<PlayerStats> stats;
    private static LayoutInflater inflater = null;

    /**
     * The superclass gets no items; getCount reads the held list.
     */
    public UserStatAdapter(Activity activity, int textViewResourceId, ArrayList<PlayerStats> list) {
        super(activity, textViewResourceId);
        try {
            this.activity = activity;
            this.stats = list;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public int getCount() {
        return stats.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class UserStatViewHolder
    {
        public LinearLayout row;
        public TextView dayView;
        public TextView monthView;
        public TextView titleView;
        public TextView infoView;
        public ImageView deleteButton;
    }

    /**
     * The host must be a ProfileActivity, or this cast throws once the user confirms.
     */
    private void deleteStats(PlayerStats stat, DialogInterface dialog, int which)
    {
        ProfileActivity profileActivity = (ProfileActivity) activity;
        profileActivity.removeUserStat(stat.getKey());
    }

    private void confirmDeleteStats(PlayerStats stat, View v)
    {
        // The message shows the entry's day, month and time followed by its formatted average, in
        // the argument order of confirm_remove_stats_message; "no" just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getString(R.string.are_you_sure))
                .setMessage(activity.getString(R.string.confirm_remove_stats_message, stat.formatDayMonthTime(), stat.formatAverage()))
                .setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
                    deleteStats(stat, dialog, which);
                })
                .setNegativeButton(activity.getString(R.string.no), null).show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try
        {
            UserStatViewHolder holder;
            // Child views are looked up once per inflated row and kept on its tag for reuse.
            if(convertView == null)
            {
                view = inflater.inflate(R.layout.listview_userstat, null);
                holder = new UserStatViewHolder();
                holder.row = view.findViewById(R.id.llUserStatRow);
                holder.dayView = view.findViewById(R.id.tvUserStatDay);
                holder.monthView = view.findViewById(R.id.tvUserStatMonth);
                holder.titleView = view.findViewById(R.id.tvUserStatTitle);
                holder.infoView = view.findViewById(R.id.tvUserStatInfo);
                holder.deleteButton = view.findViewById(R.id.ivDeleteStat);
                view.setTag(holder);
            }
            else
            {
                holder = (UserStatViewHolder)view.getTag();
            }

            PlayerStats stat = this.stats.get(position);

            // The background is reset on every bind so a recycled row takes the shade for this
            // entry's saved-by-user flag.
            holder.row.setBackgroundColor(stat.isSavedByUser()?Color.parseColor("#ffffff"):Color.parseColor("#f0f3fa"));
            holder.dayView.setText(stat.formatDayOfMonth());
            holder.monthView.setText(stat.formatMonthName());
            holder.titleView.setText(stat.labelWithAverage(this.activity.getString(R.string.average)));
            holder.infoView.setText(stat.describe(this.activity.getString(R.string.legs)));

            // The delete listener is replaced on each bind so it confirms removal of the entry now
            // shown, not the one a recycled row showed earlier.
            holder.deleteButton.setOnClickListener((v) -> {
                confirmDeleteStats(stat, v);
            });
        }
        catch(Exception e)
        {
        }
        return view;
    }
}
