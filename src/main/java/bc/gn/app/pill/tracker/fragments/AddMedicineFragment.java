/*
 * Runs the form for adding a medicine schedule, or editing one when a Medicine arrives in the
 * fragment arguments. The frequency spinner position goes through FrequencyMapper and picks one of
 * two ways to fill the shared reminders list. Preset positions get fixed clock times from
 * fillTimesForFrequency. Interval positions wait for a start time from the time picker and then
 * build the times in generateTimes, with a stop-time spinner choosing how many to keep. On save,
 * the input is checked, the list is trimmed, the medicine is written to MedicineDatabase and
 * alarms are scheduled in the background before HomeActivity is reopened.
 */
package bc.gn.app.pill.tracker.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.adapters.ReminderAdapter;
import bc.gn.app.pill.tracker.utils.FrequencyMapper;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdsTextFont;
import bc.gn.app.pill.tracker.customviews.DayCheckContainer;
import bc.gn.app.pill.tracker.customviews.DayChecker;
import bc.gn.app.pill.tracker.interfaces.Marker;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.recievers.MedAlarmReceiver;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;
import bc.gn.app.pill.tracker.scheduling.NetworkQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements Marker so that onCreateView can set it as the callback of its NetworkQueue.
 */
public class AddMedicineFragment extends Fragment implements Marker{

    private AutoCompleteTextView medNameEditText;
    private AppCompatSpinner frequencySpinner;
    private AppCompatSpinner repeatSpinner;
    private TextView alternatePickerHint;
    private TextView hourlyStartTimeTextView;
    private DayChecker sundayChecker;
    private DayChecker mondayChecker;
    private DayChecker tuesdayChecker;
    private DayChecker wednesdayChecker;
    private DayChecker thursdayChecker;
    private DayChecker fridayChecker;
    private DayChecker saturdayChecker;

    private DayCheckContainer dayCheckContainer;
    private Spinner stopTimeSpinner;
    private EditText hourlyDoseEditText;

    private RadioGroup intakeInstructionToggle;
    private RadioButton beforeFoodRadio;
    private RadioButton afterFoodRadio;

    private FrameLayout daysPicker;
    private LinearLayout stopTimeContainer;
    private LinearLayout hourlyFrequencyContainer;
    private LinearLayout customFrequencyContainer;


    private ProgressBar suggestionProgressBar;

    /**
     * Built over the reminders list, so every change to that list must be followed by
     * notifyDataSetChanged for the rows to update.
     */
    private ReminderAdapter reminderAdapter;

    private View rootView;

    /**
     * The single working list that the adapter shows, the dose watcher edits and saveReminders
     * stores. The generators clear it and refill it in place rather than replacing it.
     */
    private List<Reminder> reminders;
    private NetworkQueue suggestionLoader;
    private InputMethodManager inputMethodManager;
    /**
     * Null while adding a new medicine and set while editing. Several paths check it to tell the
     * two modes apart.
     */
    private Medicine medicine = null;
    /**
     * Lets the frequency listener skip exactly one selection event in edit mode, so that the
     * reminders loaded by populateForm are not replaced by freshly generated ones.
     */
    private boolean frequencyInitialized;




    public AddMedicineFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView reads the arguments without a null check, so create the fragment here rather
     * than through the bare constructor. Pass null for a new medicine.
     */
    public static AddMedicineFragment newInstance(Medicine medicine){
        AddMedicineFragment addMedicineFragment = new AddMedicineFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Medicine", medicine);
        addMedicineFragment.setArguments(bundle);
        return addMedicineFragment;
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_add_medicine, container, false);

        // The list is created before the adapter and before populateForm, because both read it.
        reminders = new ArrayList<>();
        suggestionLoader = new NetworkQueue(getActivity());
        suggestionLoader.callback = this;

        RecyclerView reminderList = rootView.findViewById(R.id.reminder_recyclerView);
        LinearLayout startTimeContainer = rootView.findViewById(R.id.starting_time_container);

        suggestionProgressBar = rootView.findViewById(R.id.suggestion_progressBar);

        medNameEditText = rootView.findViewById(R.id.med_name_editText);
        hourlyFrequencyContainer = rootView.findViewById(R.id.hourly_frequecy_container);
        hourlyStartTimeTextView = rootView.findViewById(R.id.hourly_start_time_textView);
        stopTimeContainer = rootView.findViewById(R.id.stop_time_container);
        daysPicker = rootView.findViewById(R.id.days_picker);
        alternatePickerHint = rootView.findViewById(R.id.alternate_picker_hint);
        dayCheckContainer = rootView.findViewById(R.id.day_check_container);

        sundayChecker = rootView.findViewById(R.id.sunday_checkbox);
        mondayChecker = rootView.findViewById(R.id.monday_checkbox);
        tuesdayChecker = rootView.findViewById(R.id.tuesday_checkbox);
        wednesdayChecker = rootView.findViewById(R.id.wednesday_checkbox);
        thursdayChecker = rootView.findViewById(R.id.thursday_checkbox);
        fridayChecker = rootView.findViewById(R.id.friday_checkbox);
        saturdayChecker = rootView.findViewById(R.id.saturday_checkbox);

        stopTimeSpinner = rootView.findViewById(R.id.stop_time_spinner);
        hourlyDoseEditText = rootView.findViewById(R.id.hourly_dose_editText);
        customFrequencyContainer = rootView.findViewById(R.id.custom_frequency_container);

        intakeInstructionToggle = rootView.findViewById(R.id.intake_instruction_toggle);
        beforeFoodRadio = rootView.findViewById(R.id.before_food_radioButton);
        afterFoodRadio = rootView.findViewById(R.id.after_food_radioButton);

        frequencySpinner = rootView.findViewById(R.id.freq_spinner);

        repeatSpinner = rootView.findViewById(R.id.repeat_spinner);


        AdsTextFont saveReminderButton = rootView.findViewById(R.id.save_reminder_button);

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        reminderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        reminderAdapter = new ReminderAdapter(getActivity(), reminders);
        reminderList.setAdapter(reminderAdapter);


        // A Medicine in the arguments switches the form into edit mode and fills every field from
        // it.
        if(getArguments().getSerializable("Medicine") != null) {
            medicine = (Medicine) getArguments().getSerializable("Medicine");
        }
        if(medicine != null){
            populateForm(medicine);
        }

        // Hides the soft keyboard when the name field loses focus, so it doesn't cover the
        // controls below.
        medNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });



        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // In add mode every selection applies. In edit mode the first event, which comes
                // from populateForm's setSelection, only sets the flag, and later changes by the
                // user apply.
                if(medicine == null) {
                    applyFrequency(position);
                }
                else if(frequencyInitialized){
                    applyFrequency(position);
                }
                else{
                    frequencyInitialized = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 (selected days) shows the day checkboxes. Any other position hides
                // them. The hint is hidden in both branches.
                switch(position){
                    default:
                        alternatePickerHint.setVisibility(View.GONE);
                        daysPicker.setVisibility(View.GONE);
                        break;
                    case 1:
                        alternatePickerHint.setVisibility(View.GONE);
                        daysPicker.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // saveReminders runs only if validateInput passes, so it can count on a name, a frequency
        // and at least one reminder.
        saveReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateInput()){
                    saveReminders();
                }
            }
        });


        // Opens the start-time picker used by interval frequencies. A chosen time rebuilds the
        // reminder list.
        startTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        hourlyDoseEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field resets every reminder to a dose of "1" rather than leaving
                // the doses empty.
                if(s.toString().equals("")){
                    setDoseForAll("1");
                }
                else {
                    setDoseForAll(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        return rootView;
    }

    /**
     * An unset position (0) gets neither layout and an empty list, which makes validateInput
     * refuse to save.
     */
    private void applyFrequency(int position){
        switch(FrequencyMapper.scheduleType(position)){
            case FrequencyMapper.CUSTOM_TIMES:
                fillTimesForFrequency(position);
                break;
            case FrequencyMapper.FIXED_INTERVAL:
                resetToSelectTime();
                break;
            default:
                hourlyFrequencyContainer.setVisibility(View.GONE);
                customFrequencyContainer.setVisibility(View.GONE);
                reminders.clear();
        }
    }

    /**
     * Fills the widgets from a saved medicine. Interval schedules are rebuilt from their first
     * reminder instead of being copied, so that the stop-time spinner is also restored.
     */
    private void populateForm(Medicine medicine){

        medNameEditText.setText(medicine.getName());

        // Intake is stored as 0 for before food. Any other value shows as after food.
        if(medicine.getIntake() == 0){
            beforeFoodRadio.setChecked(true);
        }
        else{
            afterFoodRadio.setChecked(true);
        }

        repeatSpinner.setSelection(medicine.getRepeat());

        // Saved day numbers run from 1 for Sunday to 7 for Saturday, matching the checkers below.
        // Values outside 1 to 7 are ignored.
        if(medicine.getRepeat() == 1){
            for(int i = 0; i < medicine.getDays().size(); i++){
                switch(medicine.getDays().get(i)){
                    case 1:
                        sundayChecker.setChecked(true);
                        break;
                    case 2:
                        mondayChecker.setChecked(true);
                        break;
                    case 3:
                        tuesdayChecker.setChecked(true);
                        break;
                    case 4:
                        wednesdayChecker.setChecked(true);
                        break;
                    case 5:
                        thursdayChecker.setChecked(true);
                        break;
                    case 6:
                        fridayChecker.setChecked(true);
                        break;
                    case 7:
                        saturdayChecker.setChecked(true);
                        break;


                }
            }
            daysPicker.setVisibility(View.VISIBLE);
        }
        else{
            daysPicker.setVisibility(View.GONE);
        }

        // This selection also fires the frequency listener once, and frequencyInitialized swallows
        // that event.
        frequencySpinner.setSelection(medicine.getFrequency());

        // This local shadows the field. It is the saved list, while this.reminders is the one the
        // form edits.
        List<Reminder> reminders = medicine.getReminders();
        this.reminders.clear();

        // Only the start time and the count are kept. For example, 3 saved reminders give a
        // selectedIndex of 2, the stop spinner lands on position 1 and a later save keeps 1 + 2 =
        // 3 reminders again.
        if(FrequencyMapper.scheduleType(medicine.getFrequency()) == FrequencyMapper.FIXED_INTERVAL){
            hourlyFrequencyContainer.setVisibility(View.VISIBLE);
            Reminder sampleReminder = reminders.get(0);
            Calendar startingTime = Calendar.getInstance();
            startingTime.setTimeInMillis(sampleReminder.getTime());

            generateTimes(startingTime.get(Calendar.HOUR_OF_DAY),
                    startingTime.get(Calendar.MINUTE), (reminders.size() - 1));
        }
        else{
            // Preset schedules are copied as saved, so any times the user adjusted survive
            // editing.
            customFrequencyContainer.setVisibility(View.VISIBLE);
            for(Reminder reminder : reminders){
                this.reminders.add(reminder);
            }

            reminderAdapter.notifyDataSetChanged();
        }

    }

    private void saveReminders(){
        MedicineDatabase mDb = new MedicineDatabase(getActivity(), 2);

        // A fresh object is filled from the widgets. Only the id comes from the edited medicine,
        // so that the save targets the same record.
        Medicine medicine = new Medicine();

        if(this.medicine != null){
            medicine.setId(this.medicine.getId());
        }

        medicine.setName(this.medNameEditText.getText().toString().trim());
        medicine.setRepeat(this.repeatSpinner.getSelectedItemPosition());

        String description = "";

        //Check if repeat is set to selected days, alternate days or daily
        if(medicine.getRepeat() == 1){
            // Days are recorded only for the selected-days mode. Other modes leave them unset.
            List<Integer> sets = this.dayCheckContainer.getCheckedDays();
            description = this.dayCheckContainer.getStringFormattedCheckedDays();
            medicine.setDays(sets);
        }
        else if(medicine.getRepeat() == 2){
            description = "Alternate Days | ";
        }
        else{
            description = "Daily | ";
        }

        // The frequency label is appended to the repeat part. For example, "Daily | " followed by
        // the label at the selected position.
        description += getResources().getStringArray(R.array.MedFrequencyArray)
                [this.frequencySpinner.getSelectedItemPosition()];

        medicine.setDescription(description);
        medicine.setFrequency(this.frequencySpinner.getSelectedItemPosition());


	    // If neither radio button is checked, setIntake is not called.
	    switch (intakeInstructionToggle.getCheckedRadioButtonId()){
		    case R.id.before_food_radioButton:
			    medicine.setIntake(0);
			    break;
		    case R.id.after_food_radioButton:
			    medicine.setIntake(1);
			    break;
	    }

        //Remove extra reminders
        if(FrequencyMapper.scheduleType(medicine.getFrequency()) == FrequencyMapper.FIXED_INTERVAL) {
            // Stop options start at the second reminder, so option p keeps p + 2 reminders. For
            // example, every 8 hours from 20:00 makes 3 reminders, and choosing 04:00 (option 0)
            // keeps 2 of them.
            int goodValues = (this.stopTimeSpinner.getSelectedItemPosition() + 2);

            int currentReminderCount = reminders.size();

            if(goodValues < currentReminderCount){
                for(int i = goodValues; i < currentReminderCount; i++){
                    // Always removes at the same index, because each removal shifts the tail down.
                    // The loop runs once per surplus item.
                    reminders.remove(goodValues);
                }
            }
        }


        //Check whether reminder doses are all valued
        for(Reminder reminder : reminders){
            // Any empty dose is filled with "1" before storing.
            if(reminder.getDose().isEmpty()){
                reminder.setDose("1");
            }
        }


        medicine.setReminders(reminders);

        mDb.saveMedicine(medicine);

        Toast.makeText(getActivity(), "Reminders saved.", Toast.LENGTH_SHORT).show();

        // The task takes the application context when it is created, before finish() runs. The
        // home screen is then started fresh.
        new ReminderSaveTask().execute();
        getActivity().finish();
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        getActivity().startActivity(intent);
    }

    private boolean validateInput(){
        // Checks run in this order and only the first failure is reported. Days come first, then
        // frequency, name and an empty reminder list.
        if(this.repeatSpinner.getSelectedItemPosition() == 1
                && this.dayCheckContainer.getCheckedDays().isEmpty()){
            Toast.makeText(getActivity(), "Please select at least one day.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(this.frequencySpinner.getSelectedItemPosition() == 0){
            Toast.makeText(getActivity(), "Please select reminder frequency.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(this.medNameEditText.getText().toString().trim().equals("")){
            this.medNameEditText.setError("Enter medicine name");
            this.medNameEditText.requestFocus();
            return false;
        }
        else if(this.reminders.isEmpty()){
            Toast.makeText(getActivity(), "Reminder time not set.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    /**
     * Interval mode starts with an empty list and no stop options, so saving is refused until a
     * start time has been picked.
     */
    private void resetToSelectTime(){
        customFrequencyContainer.setVisibility(View.GONE);
        stopTimeContainer.setVisibility(View.GONE);
        hourlyFrequencyContainer.setVisibility(View.VISIBLE);
        hourlyStartTimeTextView.setText("Select time");
        reminders.clear();
    }

    /**
     * The picker opens at the current time in 12-hour mode. The null index makes the stop spinner
     * default to keeping every generated time.
     */
    private void showTimePicker(){
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        generateTimes(hourOfDay, minute, null);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }


    /**
     * Overwrites each reminder's dose, and is used by the dose field's watcher.
     */
    private void setDoseForAll(String doseVal){
        for(Reminder reminder : this.reminders){
            reminder.setDose(doseVal);
        }
    }

    /**
     * Builds one reminder per interval across 24 hours from the chosen start. Hours past midnight
     * wrap but stay on today's date. For example, 20:00 every 8 hours gives 20:00, 04:00 and
     * 12:00, all dated today. Seconds are zeroed so that times compare at minute precision.
     */
    private void generateTimes(int hours_in, int minutes_in, Integer selectedIndex){
        // Clearing first also means that the dose watcher, when fired by the setText below, has no
        // reminders to touch.
        this.reminders.clear();

        Calendar newTime = Calendar.getInstance();
        newTime.set(Calendar.HOUR_OF_DAY, hours_in);
        newTime.set(Calendar.MINUTE, minutes_in);
        newTime.set(Calendar.SECOND, 0);
        newTime.set(Calendar.MILLISECOND, 0);

        final int hours = hours_in;

        this.hourlyStartTimeTextView.setText(new SimpleDateFormat("hh:mm a").format(newTime.getTime()));
        // In edit mode the saved first dose is put back into the field, and the loop below then
        // copies it to each new reminder.
        if(medicine != null){
            this.hourlyDoseEditText.setText(medicine.getReminders().get(0).getDose());
        }
        // The step in hours for the chosen position, for example 8 for position 18.
        int freq = FrequencyMapper.intervalHours(this.frequencySpinner.getSelectedItemPosition());

        // This yields 24 / freq reminders, since each interval divides 24 evenly. For example, 3
        // reminders every 8 hours or 24 reminders every hour.
        for(int hour = hours; hour < (hours + 24); hour += freq){

            // Hours of 24 and above are mapped back into the clock range. For example, 20 + 8 = 28
            // becomes 04:00.
            if(hour >= 24) {
                newTime.set(Calendar.HOUR_OF_DAY, (hour - 24));
            }
            else{
                newTime.set(Calendar.HOUR_OF_DAY, hour);
            }

            String doseVal = "1";
            if(!hourlyDoseEditText.getText().toString().equals("")){
                doseVal = hourlyDoseEditText.getText().toString();
            }

            Reminder reminder = new Reminder().populate(-1,
                    -1,
                    newTime.getTimeInMillis(),
                    doseVal);

            this.reminders.add(reminder);
        }

        // The stop options have to be rebuilt after every regeneration, because their count
        // depends on the list size.
        refreshStopTimeOptions(selectedIndex);
    }


    /**
     * Lists the time of each reminder after the first as a stop choice. A null index selects the
     * last one (keep all), and any other index n selects n - 1 (keep n).
     */
    private void refreshStopTimeOptions(Integer selectionIndex){
        Calendar newTime = Calendar.getInstance();

        List<String> itemText = new ArrayList<>();

        for(int x = 0; x < this.reminders.size(); x++){
            // The first reminder is the start time and can't also be the stop, which is why option
            // p corresponds to reminder p + 1.
            if(x > 0){
                newTime.setTimeInMillis(reminders.get(x).getTime());
                itemText.add(new SimpleDateFormat("hh:mm a").format(newTime.getTime()));
            }
        }
        this.stopTimeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, itemText));

        if(selectionIndex == null) {
            this.stopTimeSpinner.setSelection(itemText.size() - 1);
        }
        else{
            this.stopTimeSpinner.setSelection(selectionIndex - 1);
        }
        this.stopTimeContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Gives preset position N exactly N reminders today, on the hour, in a list that the user can
     * then adjust.
     */
    @SuppressLint("WrongConstant")
	private void fillTimesForFrequency(int frequencyPos){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        this.reminders.clear();
        this.hourlyFrequencyContainer.setVisibility(View.GONE);
        this.customFrequencyContainer.setVisibility(View.VISIBLE);

        // Position 1 gives 08:00, position 2 gives 08:00 and 20:00, and position 3 gives 06:00,
        // 14:00 and 22:00.
        switch(frequencyPos){
            case 1:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                break;
            case 2:

                for(int x = 8; x < 24; x+=12){
                    calendar.set(Calendar.HOUR_OF_DAY, x);
                    this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                }
                break;
            case 3:
                for(int x = 6; x < 24; x+=8){
                    calendar.set(Calendar.HOUR_OF_DAY, x);
                    this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                }
                break;
            case 4:
                // 06:00, 11:00, 16:00 and 21:00.
                for(int x = 6; x < 24; x+=5){
                    calendar.set(Calendar.HOUR_OF_DAY, x);
                    this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                }
                break;
            case 5:
                for(int x = 6; x < 24; x+=4){
                    calendar.set(Calendar.HOUR_OF_DAY, x);
                    this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                }
                break;
            case 6:
                // Six doses every 3 hours, from 06:00 to 21:00.
                for(int x = 6; x < 24; x+=3){
                    calendar.set(Calendar.HOUR_OF_DAY, x);
                    this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                }
                break;
            case 7:
                int count_1 = 0;
                for(int x = 8; x < 24; x+=2){

                    // The loop visits 8 hours from 08:00 to 22:00, and the cap stops it at 7,
                    // ending at 20:00.
                    if(count_1 < 7) {
                        calendar.set(Calendar.HOUR_OF_DAY, x);
                        this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                        count_1++;
                    }
                }
                break;
            case 8:
                int count_2 = 0;
                for(int x = 6; x < 24; x+=2){

                    // Nine candidate hours (06:00 to 22:00) are capped at 8, ending at 20:00.
                    if(count_2 < 8) {
                        calendar.set(Calendar.HOUR_OF_DAY, x);
                        this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                        count_2++;
                    }
                }
                break;
            case 9:
                int count_3 = 0;
                for(int x = 6; x < 24; x+=2){

                    // The cap equals the 9 candidate hours here, so all of 06:00 to 22:00 are
                    // used. Positions 10 and 11 below work the same way from 04:00 and 02:00.
                    if(count_3 < 9) {
                        calendar.set(Calendar.HOUR_OF_DAY, x);
                        this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                        count_3++;
                    }
                }
                break;
            case 10:
                int count_4 = 0;
                for(int x = 4; x < 24; x+=2){

                    if(count_4 < 10) {
                        calendar.set(Calendar.HOUR_OF_DAY, x);
                        this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                        count_4++;
                    }
                }
                break;
            case 11:
                int count_5 = 0;
                for(int x = 2; x < 24; x+=2){

                    if(count_5 < 11) {
                        calendar.set(Calendar.HOUR_OF_DAY, x);
                        this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                        count_5++;
                    }
                }
                break;
            case 12:

                int count = 0;
                // Every even hour from 00:00 to 22:00, which gives 12 doses.
                for(int x = count; x < 24; x+=2){
                    calendar.set(Calendar.HOUR_OF_DAY, x);
                    this.reminders.add(new Reminder().withTime(calendar.getTimeInMillis()));
                }
                break;
        }

        this.reminderAdapter.notifyDataSetChanged();
    }

    /**
     * Calls cancelAll on the loader created in onCreateView, tying its work to the lifetime of the
     * views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.suggestionLoader.cancelAll();
    }

    /**
     * Schedules alarms off the main thread once the medicine is saved. The application context is
     * taken when the task is made, because the form has closed by the time it runs.
     */
    private class ReminderSaveTask extends AsyncTask<Void, Void, Void>{
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread and uses only the application context captured when the
            // task was made.
            MedAlarmReceiver alarmReceiver = new MedAlarmReceiver();
            alarmReceiver.setAlarm(context);
            return null;
        }
    }





}
