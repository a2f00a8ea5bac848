/*
 * Adds a friend from the result of a one-time search of user records by e-mail address. The
 * snapshot holds every user node that matched. For each match, it writes the two-way friend
 * records through ProfileActivity, reports success, closes both dialogs and reloads the friend
 * list. An empty result or a cancelled read shows a message instead.
 */
package com.dorravia.dartsscoreboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class FriendSearchListener implements ValueEventListener {
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Zero children means the e-mail query matched no user record.
        if (dataSnapshot.getChildrenCount() == 0) {
            profileActivity.showMessage(
                    profileActivity.getString(R.string.user_not_found));
            progressDialog.dismiss();
            alertDialog.dismiss();

        } else {    // FRIEND EXISTS
            for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                try {
                    // A match without a nickname throws here and lands in the catch, so no friend
                    // records are written for it.
                    String nickname = userSnapshot.child("nickname").getValue().toString();
                    // The matched node's key becomes the friend key. The later listenToFriends
                    // call reads the list again because ProfileActivity detaches its friends
                    // listener after each complete load.
                    profileActivity.addFriendRecords(profileActivity.auth.getCurrentUser().getUid(),
                            userSnapshot.getKey(), nickname);
                    profileActivity.showMessage(
                            profileActivity.getString(R.string.friend_added_successful));
                    progressDialog.dismiss();
                    alertDialog.dismiss();

                    // Reload the friend list
                    profileActivity.listenToFriends();
                } catch (Exception ex) {
                    System.out.println("Error: " + ex.getMessage());
                    profileActivity.showMessage(
                            profileActivity.getString(R.string.something_went_wrong));
                    progressDialog.dismiss();
                    alertDialog.dismiss();
                }
            }
        }   // end if user found
    }   // end onDataChange

    @Override
    public void onCancelled(DatabaseError error) {
        profileActivity.showMessage(
                profileActivity.getString(R.string.something_went_wrong));
        progressDialog.dismiss();
    }

    final ProfileActivity profileActivity;  // needed for access to auth, showMessage and the friend records
    final ProgressDialog progressDialog;
    final AlertDialog alertDialog;

    /**
     * Holds both dialogs so every outcome can close them: the progress dialog is the search
     * spinner and the alert dialog is the e-mail input.
     */
    FriendSearchListener(ProfileActivity profileActivity, ProgressDialog progressDialog, AlertDialog alertDialog) {
        this.profileActivity = profileActivity;
        this.progressDialog = progressDialog;
        this.alertDialog = alertDialog;
    }
}
