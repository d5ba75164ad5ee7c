/*
 * Builds every dialog FMActivity shows and wires each button or list choice straight back to an
 * FMActivity method, so the dialogs hold no logic of their own. Most share one builder that takes
 * the app name as title. The busy and progress dialogs are made non-cancelable so that back cannot
 * close them. The edit-name dialog replaces its OK handling after it is shown, so that it decides
 * itself when to close.
 */
package com.ralsalia.fmradio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.ralsalia.fmradio.R;

/**
 * The dialogs of FMActivity.onCreateDialog, each wired back to FMActivity's own methods.
 */
public class FMDialog {

    /**
     * Shared base: the app name as title and the given string resource as message.
     */
    private static AlertDialog.Builder builder(FMActivity activity, int message) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message);
    }

    /** No headset: offers to leave. */
    public static Dialog getEarphoneDialog(final FMActivity activity) {
        return builder(activity, R.string.earphone_dialog_message)
                .setPositiveButton(R.string.exit, (dialog, which) -> activity.exitAppByListener())
                .create();
    }

    /** Airplane mode: offers to leave. */
    public static Dialog getAirplaneDialog(final FMActivity activity) {
        return builder(activity, R.string.airplane_dialog_title)
                .setPositiveButton(R.string.exit, (dialog, which) -> activity.exitAppByListener())
                .create();
    }

    /** Row 0 the speaker (mode 1), row 1 the headset (mode 0). */
    public static Dialog getAudioModeDialog(final FMActivity activity) {
        String[] rows = { activity.getString(R.string.speaker), activity.getString(R.string.headset) };
        // Preselects the speaker row when the current audio mode is 1 and the headset row for any
        // other value; the chosen row index goes unchanged to audioModeChange.
        return new AlertDialog.Builder(activity).setTitle(R.string.audio_mode)
                .setSingleChoiceItems(rows, activity.getCurrentAudioMode() == 1 ? 0 : 1,
                        (dialog, item) -> activity.audioModeChange(dialog, item))
                .create();
    }

    public static Dialog getPopSearchDialog(final FMActivity activity) {
        return builder(activity, R.string.pop_search_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> activity.searchChannels())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /** Stays open while editChannelName refuses the name. */
    public static Dialog getOptionMenuEditNameDialog(final FMActivity activity) {
        // The frequency and its saved channel are captured when the dialog is created, so OK edits
        // that frequency even if tuning moves on while the dialog is open; channel is null when
        // nothing is saved there.
        final int frequency = activity.getCurrentFrequency();
        FMChannelBean channel = FMActivity.dbManager.getChannel(frequency);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.edit_name)
                .setView(R.layout.dialog_edit_name)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The buttons and the inflated edit view exist only after show, so the work is done in the
        // show listener, which runs again on every show.
        dialog.setOnShowListener(d -> {
            EditText edit = dialog.findViewById(R.id.edit_view);
            // Only an empty field is prefilled with the saved name; a field that already holds
            // text is left as it is.
            if (channel != null && edit.getText().length() == 0) {
                edit.setText(channel.getChannel_name());
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The dialog is dismissed only when editChannelName returns false; when it returns
                // true the dialog stays open for another try.
                if (!activity.editChannelName(dialog, DialogInterface.BUTTON_POSITIVE, frequency)) {
                    dialog.dismiss();
                }
            });
        });
        return dialog;
    }

    public static Dialog getDeleteChannelDialog(final FMActivity activity) {
        return builder(activity, R.string.delete_dialog_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> activity.deleteChannel())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public static Dialog getCallingStateDialog(final FMActivity activity) {
        return builder(activity, R.string.calling_dialog_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static Dialog showBusyDialog(final FMActivity activity) {
        // It has no buttons and is not cancelable, so only code can close it.
        AlertDialog dialog = builder(activity, R.string.busy_dialog_message).create();
        dialog.setCancelable(false);
        return dialog;
    }

    /** While searching; abort stops the search. */
    public static Dialog getProgressDialog(final FMActivity activity) {
        AlertDialog dialog = builder(activity, R.string.search_msg)
                .setNegativeButton(R.string.abort, (d, which) -> activity.abortSearch())
                .create();
        // Back cannot dismiss it, so abort is the user's only way out.
        dialog.setCancelable(false);
        return dialog;
    }

    /** The hint is the current frequency; its key events go to enterFrequency. */
    public static Dialog getFrequecySettingDialog(final FMActivity activity) {
        EditText edit = new EditText(activity);
        edit.setHint(FMActivity.changeToString(activity, activity.getCurrentFrequency()));
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Every key event goes to enterFrequency, and its return value tells the view whether the
        // key was consumed.
        edit.setOnKeyListener((v, keyCode, event) -> activity.enterFrequency(v, keyCode, event));
        return new AlertDialog.Builder(activity).setTitle(R.string.enter_frequency)
                .setView(edit)
                .create();
    }

    /** @return the toast a dialog shows; these dialogs show none of their own */
    public static Toast getDialogToast() {
        return null;
    }
}
