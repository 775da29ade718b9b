/*
 * Shows a dialog for choosing the alarm sound. The choices are the built-in tones from
 * AlarmTonesArray plus a final "Other tones..." entry that opens the system alarm ringtone picker.
 * Picking a built-in tone plays a preview and stores its index under "sel_alarm". A tone from the
 * system picker stores -1 there and its URI under "user_tone". Both paths call loadAlarmToneHint
 * on the host, so the dialog must be shown from AppSettingsActivity. The preview player is
 * released on dismiss.
 */
package bc.gn.app.pill.tracker.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.activities.AppSettingsActivity;
import bc.gn.app.pill.tracker.scheduling.RingtoneResources;

public class AlarmToneDialogFragment extends DialogFragment{
    private RadioGroup alarmTonesGroup;
    private SharedPreferences preferences;
    private MediaPlayer player;
    /**
     * Radio button ids equal the tone indexes, and this holds the id of the extra last button (the
     * number of built-in tones).
     */
    private int otherToneIndex;

    public static AlarmToneDialogFragment newInstance(){
        return new AlarmToneDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar. The window feature has to be requested here, before the dialog gets
        // its content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_select_alarm_tone, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        alarmTonesGroup = rootView.findViewById(R.id.alarm_tones_radioGroup);

        // The saved tone is checked before the listener is attached, so restoring the selection
        // neither plays a tone nor writes preferences.
        populateTones();

        alarmTonesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The extra entry only opens the system picker. The preference changes later, in
                // onActivityResult, if a tone comes back.
                if(checkedId == otherToneIndex) {
                    stopTone();
                    launchRingtonePicker();
                }
                else{
                    playTone(checkedId);
                    preferences.edit().putInt("sel_alarm", checkedId).apply();
                    ((AppSettingsActivity)getActivity()).loadAlarmToneHint();
                }
            }
        });

        TextView okButton = rootView.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null){
            // Stretches the dialog to the full screen width. This runs in onStart because the
            // window is laid out by then.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void populateTones(){
        // A stored -1 (a system tone) matches no built-in button, so none starts checked.
        int selected = preferences.getInt("sel_alarm", 0);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        String[] toneNames = getResources().getStringArray(R.array.AlarmTonesArray);

        // The loop runs one step past the array so that the final iteration adds the "Other
        // tones..." button with id equal to the array length.
        for(int x = 0; x <= toneNames.length; x++){
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setId(x);
            radioButton.setLayoutParams(layoutParams);

            if(x == toneNames.length){
                otherToneIndex = x;
                radioButton.setText("Other tones...");
            }
            else{
                radioButton.setText(toneNames[x]);
                if(x == selected){
                    radioButton.setChecked(true);
                }
                else {
                    radioButton.setChecked(false);
                }
            }
            alarmTonesGroup.addView(radioButton);
        }
    }

    private void playTone(int toneId){
        // Releases the previous preview before a new one starts, so only one player exists at a
        // time.
        stopTone();
        player = MediaPlayer.create(getActivity(), RingtoneResources.getRingtoneResource(toneId));
        player.start();
    }

    private void stopTone(){
        if(player != null && player.isPlaying()){
            player.stop();
        }
        // Each preview makes a new player, so the old one is released.
        if(player != null){
            player.release();
            player = null;
        }
    }

    private void launchRingtonePicker(){

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        // The picker is pre-selected with the stored URI only when a system tone is the current
        // choice.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, preferences
                .getInt("sel_alarm", 0) == -1 ? Uri.parse(preferences.getString("user_tone", "")) : null);
        // The same request code is checked in onActivityResult.
        startActivityForResult(intent, 1245);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1245){
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null URI, returned when no sound is picked, leaves the stored choice
                // unchanged.
                if(uri != null){
                    preferences.edit().putInt("sel_alarm", -1).apply();
                    preferences.edit().putString("user_tone", uri.toString()).apply();
                    ((AppSettingsActivity)getActivity()).loadAlarmToneHint();
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops any preview that is still playing when the dialog closes.
        stopTone();
    }
}
