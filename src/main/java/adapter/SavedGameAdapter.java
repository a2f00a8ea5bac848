/*
 * Shows saved matches as HistoryEvent rows with a day, a month, a title with the result and a
 * description, shading flagged matches differently. Tapping a row opens StatisticsActivity for
 * that match, passing its name and key as intent extras. Tapping the row's delete icon first asks
 * for confirmation in an AlertDialog, and only on "yes" asks the hosting ProfileActivity to remove
 * the saved game by its key. Rows are recycled through a holder stored on each view's tag.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.dorravia.dartsscoreboard.activity.StatisticsActivity;

import java.util.ArrayList;

import app.darts.match.HistoryEvent;

public class SavedGameAdapter extends ArrayAdapter {

    private Activity activity;
    private ArrayList<HistoryEvent> matches;
    private static LayoutInflater inflater = null;

    /**
     * No items reach the superclass; getCount and getView read the held list directly.
     */
    public SavedGameAdapter(Activity activity, int textViewResourceId, ArrayList<HistoryEvent> list) {
        super(activity, textViewResourceId);
        try {
            this.activity = activity;
            this.matches = list;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class SavedGameViewHolder
    {
        public LinearLayout row;
        public TextView dayView;
        public TextView monthView;
        public TextView titleView;
        public TextView infoView;
        public ImageView deleteButton;
    }

    /**
     * StatisticsActivity receives the match name and key under these two extra names, so both
     * sides must use the same strings.
     */
    private void openStatistics(HistoryEvent match, View v)
    {
        Intent intent = new Intent(activity, StatisticsActivity.class);
        intent.putExtra("com.dorravia.dartsscoreboard.MATCH_NAME", match.getMatchName());
        intent.putExtra("com.dorravia.dartsscoreboard.MATCH_KEY", match.getMatchKey());
        activity.startActivity(intent);
    }

    /**
     * Removal is delegated by key to the host, which must be a ProfileActivity or the cast throws.
     */
    private void deleteMatch(HistoryEvent match, DialogInterface dialog, int which)
    {
        ProfileActivity profileActivity = (ProfileActivity)activity;
        profileActivity.removeSavedGame(match.getMatchKey());
    }

    private void confirmDeleteMatch(HistoryEvent match, View v)
    {
        // The message fills confirm_remove_match_message with the match date-time first and its
        // name second; the "no" button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getString(R.string.are_you_sure))
                .setMessage(activity.getString(R.string.confirm_remove_match_message, match.formatDateTime(), match.getMatchName()))
                .setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
                    deleteMatch(match, dialog, which);
                })
                .setNegativeButton(activity.getString(R.string.no), null).show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try
        {
            SavedGameViewHolder holder;
            if(convertView == null)
            {
                view = inflater.inflate(R.layout.listview_savedgame, null);
                holder = new SavedGameViewHolder();
                holder.row = view.findViewById(R.id.llSavedGameRow);
                holder.dayView = view.findViewById(R.id.tvSavedGameDay);
                holder.monthView = view.findViewById(R.id.tvSavedGameMonth);
                holder.titleView = view.findViewById(R.id.tvSavedGameTitle);
                holder.infoView = view.findViewById(R.id.tvSavedGameInfo);
                holder.deleteButton = view.findViewById(R.id.ivDeleteMatch);
                view.setTag(holder);
            }
            else
            {
                // A recycled view already carries the holder set when it was first inflated.
                holder = (SavedGameViewHolder)view.getTag();
            }

            HistoryEvent match = this.matches.get(position);

            // Flagged matches get one background colour and others another, set on every bind so a
            // recycled row never keeps the previous match's shade.
            holder.row.setBackgroundColor(match.isFlagged()?Color.parseColor("#ffffff"):Color.parseColor("#f0f3fa"));
            // Click listeners are replaced on each bind so they act on the match now at this
            // position.
            holder.row.setOnClickListener((v) -> {
                openStatistics(match, v);
            });
            holder.dayView.setText(match.formatDay());
            holder.monthView.setText(match.formatMonth());
            holder.titleView.setText(match.nameWithResult());
            holder.infoView.setText(match.describe());

            holder.deleteButton.setOnClickListener((v) -> {
                confirmDeleteMatch(match, v);
            });

        }
        catch(Exception e)
        {
        }
        return view;
    }
}
