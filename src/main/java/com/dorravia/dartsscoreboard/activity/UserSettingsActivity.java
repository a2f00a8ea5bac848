/*
 * Shows and edits the user's stored preferences: the numpad input style, two preferred
 * game-statistic slots and the dartbot speed, all kept in the default SharedPreferences. onCreate
 * gets the preferences and one shared editor, binds the views, fills the labels from the stored
 * values and then works out premium status. Every edit path checks that status before it writes,
 * and each write is committed at once. The preferred-setting and speed values are stored as
 * positions in the label arrays built in loadSettings, and the dialogs list those same arrays, so
 * the order of the entries defines what a stored number means.
 */
package com.dorravia.dartsscoreboard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dorravia.dartsscoreboard.R;

import app.scoreboard.AuthBaseActivity;

import java.util.Calendar;

public class UserSettingsActivity extends AuthBaseActivity {
    private SharedPreferences preferences;
    /**
     * Created once in onCreate and reused by every save; each save calls commit, so no edit waits
     * for a later write.
     */
    private SharedPreferences.Editor preferencesEditor;
    private RadioButton input2020Radio;
    private RadioButton classicInputRadio;
    private TextView preferredSetting1View;
    private TextView preferredSetting2View;
    private TextView dartbotSpeedView;
    /**
     * Position in this array is the value stored under the preferred-setting keys, so reordering
     * entries changes the meaning of saved values.
     */
    private String[] settingNames;
    /**
     * Indexes 0 to 4 are the stored speed values, from very fast to very slow.
     */
    private String[] dartbotSpeedNames;
    /**
     * Set by checkPremium at the end of onCreate and read only by the click handlers.
     */
    private boolean premiumActive;

    private void showDartbotSpeedDialog()
    {
        if (!premiumActive)
            showMessage(getString(R.string.only_available_for_premium));
        else {
            // The default of 2 matches loadSettings, so "standard" is preselected when nothing has
            // been saved yet.
            int selectedItem = preferences.getInt("pref_prefdartbotspeed", 2);
            // A single-choice item tap both saves and dismisses, so the dialog needs no confirm
            // button, only cancel.
            new AlertDialog.Builder(this).setTitle(R.string.dartbot_speed).setSingleChoiceItems(dartbotSpeedNames, selectedItem, (dialog, which) -> {
                onDartbotSpeedChosen(dialog, which);
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Called only with 1 or 2; saveSetting treats every value other than 1 as slot 2.
     */
    private void showPreferredSettingDialog(int settingNo)
    {
        if (!premiumActive)
            showMessage(getString(R.string.only_available_for_premium));
        else {
            int selectedItem = 0;
            if (settingNo == 1)
                selectedItem = preferences.getInt("pref_prefsetting1", 0);
            else if (settingNo == 2)
                selectedItem = preferences.getInt("pref_prefsetting2", 1);
            new AlertDialog.Builder(this).setTitle(R.string.preferred_game_settings).setSingleChoiceItems(settingNames, selectedItem, (dialog, which) -> onPreferredSettingChosen(settingNo, dialog, which)).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * The value text and the icon beside it open the same dialog for each row. The radio buttons
     * get no listener here; onRadioButtonClicked has the public void (View) shape that a layout
     * android:onClick attribute requires.
     */
    private void bindViews()
    {
        classicInputRadio = findViewById(R.id.rb_input_classic);
        input2020Radio = findViewById(R.id.rb_input_2020);
        preferredSetting1View = findViewById(R.id.tvPreferredSetting1Value);
        preferredSetting1View.setOnClickListener(this::onPreferredSetting1Click);
        ImageView ivChangePreferredSetting1 = findViewById(R.id.ivChangePreferredSetting1);
        ivChangePreferredSetting1.setOnClickListener(this::onChangeSetting1Click);
        preferredSetting2View = findViewById(R.id.tvPreferredSetting2Value);
        preferredSetting2View.setOnClickListener(this::onPreferredSetting2Click);
        ImageView ivChangePreferredSetting2 = findViewById(R.id.ivChangePreferredSetting2);
        ivChangePreferredSetting2.setOnClickListener(this::onChangeSetting2Click);
        dartbotSpeedView = findViewById(R.id.tvDartbotSpeedValue);
        dartbotSpeedView.setOnClickListener(this::onDartbotSpeedClick);
        ImageView ivChangeDartbotSpeed = findViewById(R.id.ivChangeDartbotSpeed);
        ivChangeDartbotSpeed.setOnClickListener(this::onChangeDartbotSpeedClick);
    }

    // Premium features are available while an ad-free period is still running
    private void checkPremium() {
        long noAdsUntil = preferences.getLong("pref_noadsuntiltimestamp", -1);
        long oneYearAdFree = preferences.getLong("pref_sku_oneyearadfree", -1);
        // Either timestamp lying in the future is enough, and a missing key reads as -1, which
        // counts as expired. For example, noAdsUntil -1 and oneYearAdFree one hour ahead give
        // premiumActive true.
        premiumActive = Math.max(noAdsUntil, oneYearAdFree) > Calendar.getInstance().getTimeInMillis();
    }

    private void loadSettings() {
        int numpadType = preferences.getInt("pref_numpad", 0);

        RadioButton selectedRadioButton = classicInputRadio;
        // A stored 1 selects the 2020 input, and any other value, including the default 0, falls
        // back to classic.
        if (numpadType == 1)
            selectedRadioButton = input2020Radio;
        selectedRadioButton.setChecked(true);

        // Each label reads "full name (short name)" through positional format arguments.
        settingNames = new String[]{
                String.format("%1$s (%2$s)", getString(R.string.match_average_clean), getString(R.string.match_average_short)),
                String.format("%1$s (%2$s)", getString(R.string.leg_average), getString(R.string.leg_average_short)),
                String.format("%1$s (%2$s)", getString(R.string.highest_score), getString(R.string.highest_score_short)),
                String.format("%1$s (%2$s)", getString(R.string.highest_checkout), getString(R.string.highest_checkout_short)),
                String.format("%1$s (%2$s)", getString(R.string.checkout_percentage), getString(R.string.checkout_percentage_short)),
                String.format("%1$s (%2$s)", getString(R.string.checkouts), getString(R.string.checkouts_short))};
        int preferredSetting1 = preferences.getInt("pref_prefsetting1", 0);
        int preferredSetting2 = preferences.getInt("pref_prefsetting2", 1);
        // The stored index is used directly, so it must lie within 0 to 5.
        preferredSetting1View.setText(settingNames[preferredSetting1]);
        preferredSetting2View.setText(settingNames[preferredSetting2]);

        dartbotSpeedNames = new String[]{
                getString(R.string.very_fast),
                getString(R.string.fast),
                getString(R.string.standard),
                getString(R.string.slow),
                getString(R.string.very_slow)
        };
        int dartbotSpeed = preferences.getInt("pref_prefdartbotspeed", 2);
        dartbotSpeedView.setText(dartbotSpeedNames[dartbotSpeed]);
    }

    private void onDartbotSpeedChosen(DialogInterface dialogInterface, int which) {
        // The choice is read from the list view's checked position; the which argument is not
        // used.
        int selectedItem = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
        saveDartbotSpeed(selectedItem);
        dialogInterface.dismiss();
    }

    private void onPreferredSettingChosen(int settingNo, DialogInterface dialogInterface, int which) {
        int selectedItem = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
        saveSetting(settingNo, selectedItem);
        dialogInterface.dismiss();
    }

    private void onPreferredSetting1Click(View v)
    {
        showPreferredSettingDialog(1);
    }

    private void onChangeSetting1Click(View v)
    {
        showPreferredSettingDialog(1);
    }

    private void onPreferredSetting2Click(View v)
    {
        showPreferredSettingDialog(2);
    }

    private void onChangeSetting2Click(View v)
    {
        showPreferredSettingDialog(2);
    }

    private void onDartbotSpeedClick(View v)
    {
        showDartbotSpeedDialog();
    }

    private void onChangeDartbotSpeedClick(View v)
    {
        showDartbotSpeedDialog();
    }

    public void onRadioButtonClicked(View view) {
        // Non-premium users see the message and the check is forced back to classic, which keeps
        // the display on the only freely allowed mode.
        if (!premiumActive) {
            showMessage(getString(R.string.only_available_for_premium));
            classicInputRadio.setChecked(true);
        }
        else {
            // Only the button that ended up checked writes its value; an unchecked event puts
            // nothing, though commit still runs.
            boolean checked = ((RadioButton) view).isChecked();

            if (view.getId() == R.id.rb_input_classic) {
                if (checked)
                    preferencesEditor.putInt("pref_numpad", 0);
            }
            else if (view.getId() == R.id.rb_input_2020) {
                if (checked)
                    preferencesEditor.putInt("pref_numpad", 1);
            }
            preferencesEditor.commit();
        }
    }

    private void saveDartbotSpeed(int selectedItem) {
        preferencesEditor.putInt("pref_prefdartbotspeed", selectedItem);
        // The label changes at the same time as the stored value, so the screen matches what was
        // saved without reloading.
        dartbotSpeedView.setText(dartbotSpeedNames[selectedItem]);
        preferencesEditor.commit();
    }

    private void saveSetting(int settingNo, int selectedItem) {
        if (settingNo == 1) {
            preferencesEditor.putInt("pref_prefsetting1", selectedItem);
            preferredSetting1View.setText(settingNames[selectedItem]);
        }
        else {
            preferencesEditor.putInt("pref_prefsetting2", selectedItem);
            preferredSetting2View.setText(settingNames[selectedItem]);
        }
        preferencesEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before loadSettings, which writes into the bound views. checkPremium
        // only reads preferences and is consulted only later, on clicks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usersettings);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        bindViews();
        loadSettings();
        checkPremium();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
