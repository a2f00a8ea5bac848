/*
 * Binds a list of Participant friends into rows that show a name, an icon for whether that friend
 * has blocked the user, and a switch for whether the user blocks them. getView inflates a row or
 * reuses a recycled one, fills it from the list entry at that position, and wires the switch.
 * Toggling the switch calls back into the hosting ProfileActivity with the friend's name, key and
 * new state.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorravia.dartsscoreboard.ProfileActivity;
import com.dorravia.dartsscoreboard.R;

import java.util.ArrayList;

import app.darts.match.Participant;

public class FriendAdapter extends ArrayAdapter {

    private Activity activity;
    private ArrayList<Participant> friends;
    private static LayoutInflater inflater = null;

    /**
     * The superclass is given no items, so the row count comes from the held list through getCount
     * rather than from ArrayAdapter's own storage.
     */
    public FriendAdapter(Activity activity, int textViewResourceId, ArrayList<Participant> list) {
        super(activity, textViewResourceId);
        try {
            this.activity = activity;
            this.friends = list;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id names a row slot, not a particular friend.
        return position;
    }

    public static class FriendViewHolder
    {
        public ImageView blockedIcon;
        public TextView nameView;
        public SwitchCompat blockedSwitch;
    }

    /**
     * The hosting activity must be a ProfileActivity; any other Activity makes this cast throw
     * when the switch is toggled.
     */
    private void onBlockChanged(Participant friend, CompoundButton buttonView, boolean isChecked)
    {
        ProfileActivity profileActivity = (ProfileActivity)this.activity;
        profileActivity.setFriendBlocked(friend.getName(), friend.getKey(), isChecked);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try
        {
            FriendViewHolder holder;
            // A null convertView means a fresh row: it is inflated once and its child views are
            // cached in a holder on the tag, so later reuse skips findViewById.
            if(convertView == null)
            {
                view = inflater.inflate(R.layout.listview_friend, null);
                holder = new FriendViewHolder();
                holder.blockedIcon = view.findViewById(R.id.ivBlockedMe);
                holder.nameView = view.findViewById(R.id.tvFriendName);
                holder.blockedSwitch = view.findViewById(R.id.switchFriendBlocked);
                view.setTag(holder);
            }
            else
            {
                holder = (FriendViewHolder)convertView.getTag();
            }

            Participant friend = this.friends.get(position);

            holder.nameView.setText(friend.getName());

            if(friend.hasBlockedMe())
            {
                holder.blockedIcon.setImageResource(R.drawable.ic_block_black);
            }
            else
            {
                holder.blockedIcon.setImageResource(R.drawable.ic_active_black);
            }

            // Detach the listener so setChecked on a recycled row does not trigger it
            holder.blockedSwitch.setOnCheckedChangeListener(null);
            // The switch shows isBlocked().
            holder.blockedSwitch.setChecked(friend.isBlocked());

            // The listener is rebuilt on every bind so it captures the friend now shown in this
            // row, not the one a recycled row showed before.
            holder.blockedSwitch.setOnCheckedChangeListener( (buttonView, isChecked) -> {
                onBlockChanged(friend, buttonView, isChecked);
            });
        }
        catch(Exception e)
        {
            System.out.print(e.getMessage());
        }
        return view;
    }
}
