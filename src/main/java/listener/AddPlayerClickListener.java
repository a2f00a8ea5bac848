/*
 * Holds the add-player dialog's widgets and slot from when the dialog is built. On each OK click,
 * it passes them all, with the clicked view, to NewGameActivity's static submit method. Only
 * references are kept, so the widgets' state at click time is what reaches that method.
 */
package listener;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dorravia.dartsscoreboard.activity.NewGameActivity;

/**
 * OK button of the add-player dialog. It hands the dialog's fields to NewGameActivity, which
 * dismisses the dialog only when the input is valid.
 */
public class AddPlayerClickListener implements View.OnClickListener {
    final NewGameActivity newGameActivity;
    final CheckBox handiBox;
    final EditText handiText;
    final RadioButton glink;
    /**
     * The player slot being filled, fixed for as long as this listener lives.
     */
    final int slot;
    final AlertDialog alert;
    final RadioButton flink;
    final Spinner spfriends;
    final RadioButton blink;
    final Spinner spbot;
    final EditText etNonLinkedName;

    public AddPlayerClickListener(NewGameActivity newGameActivity, CheckBox handiBox, EditText handiText, RadioButton glink, int slot, AlertDialog alert, RadioButton flink, Spinner spfriends, RadioButton blink, Spinner spbot, EditText etNonLinkedName) {
        this.newGameActivity = newGameActivity;
        this.handiBox = handiBox;
        this.handiText = handiText;
        this.glink = glink;
        this.slot = slot;
        this.alert = alert;
        this.flink = flink;
        this.spfriends = spfriends;
        this.blink = blink;
        this.spbot = spbot;
        this.etNonLinkedName = etNonLinkedName;
    }

    @Override
    public void onClick(View v) {
        // Arguments keep the constructor's order, with the clicked view added last.
        NewGameActivity.addPlayerDialogSubmit(newGameActivity, handiBox, handiText, glink, slot, alert, flink, spfriends, blink, spbot, etNonLinkedName, v);
    }
}
