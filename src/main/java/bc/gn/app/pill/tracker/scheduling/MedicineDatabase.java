/*
 * Stores medicines, their reminders and skip records in one SQLite file made of three tables
 * linked by MED_ID. Each public method opens the shared database field, does its work and closes
 * the database again. The private helpers getRemindersForMedicine, saveReminders and insertSkip
 * use whatever that field holds, so they must run between an open and a close. deleteMedicine also
 * trims the snoozed-reminder list kept in default shared preferences and reschedules or cancels
 * the alarm through MedAlarmReceiver.
 */
package bc.gn.app.pill.tracker.scheduling;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.recievers.MedAlarmReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MedicineDatabase extends SQLiteOpenHelper {

    /**
     * Reassigned by every openReadable or openWritable call and used by the helpers for the rest
     * of that public call.
     */
    private SQLiteDatabase database = null;
    /**
     * Kept for reading shared preferences and for setting alarms in deleteMedicine.
     */
    private Context context;

    public MedicineDatabase(Context context, int dbVersion) {
        super(context, "MED_ALARM.db", null, dbVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // REM_TIME and SKP_TIME are declared TEXT, so SQLite stores the millisecond values as
        // text, and the cursor's getLong converts them back when read.
        final String CREATE_MED_TABLE = "CREATE TABLE IF NOT EXISTS MED_TBL(" +
                "MED_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "MED_NAME TEXT NOT NULL, " +
                "MED_DESC TEXT NOT NULL, " +
                "MED_INTAKE INTEGER NOT NULL, " +
                "MED_REPEAT INTEGER NOT NULL DEFAULT 0, " +
                "MED_DAYS TEXT DEFAULT NULL, " +
                "MED_FREQ INTEGER NOT NULL);";

        final String CREATE_REM_TABLE = "CREATE TABLE IF NOT EXISTS REM_TBL(" +
                "REM_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "MED_ID INTEGER NOT NULL, " +
                "REM_DOSE TEXT NOT NULL, " +
                "REM_TIME TEXT NOT NULL);";

        final String CREATE_SKP_TABLE = "CREATE TABLE IF NOT EXISTS SKP_TBL(" +
                "SKP_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "MED_ID INTEGER NOT NULL, " +
                "SKP_TIME TEXT NOT NULL);";
        // A failed statement is only printed, so creation continues without throwing and any later
        // table may be missing.
        try {
            db.execSQL(CREATE_MED_TABLE);
            db.execSQL(CREATE_REM_TABLE);
            db.execSQL(CREATE_SKP_TABLE);
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 runs DbMigration; upgrades from any other version leave
        // the schema untouched.
        switch (oldVersion) {//existing db's version before upgrade
            case 1:
                DbMigration.migrate(db);
        }
    }

    /**
     * Returns false instead of throwing when the database cannot be opened, and every public
     * caller then skips its work.
     */
    private boolean openReadable() {
        try {
            database = getReadableDatabase();
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean openWritable() {
        try {
            database = getWritableDatabase();
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
        return true;
    }

    public List<Medicine> getAllMedicines() {
        // Yields an empty list both when the database cannot be opened and when the table has no
        // rows. Reminders are loaded for each row while the same connection is still open.
        List<Medicine> medicines = new ArrayList<>();
        if (openReadable()) {
            Cursor medicinesList = database.rawQuery("SELECT * FROM MED_TBL", null);
            if (medicinesList.getCount() > 0) {
                medicinesList.moveToFirst();
                do {
                    Medicine med = new Medicine();
                    med.setId(medicinesList.getInt(medicinesList.getColumnIndex("MED_ID")));
                    med.setName(medicinesList.getString(medicinesList.getColumnIndex("MED_NAME")));
                    med.setDescription(medicinesList.getString(medicinesList.getColumnIndex("MED_DESC")));
                    med.setIntake(medicinesList.getInt(medicinesList.getColumnIndex("MED_INTAKE")));
                    med.setFrequency(medicinesList.getInt(medicinesList.getColumnIndex("MED_FREQ")));
                    if (medicinesList.getColumnIndex("MED_REPEAT") != -1) {//column may be missing in a migrated database
                        med.setRepeat(medicinesList.getInt(medicinesList.getColumnIndex("MED_REPEAT")));
                    }
                    // Days are parsed only for weekly medicines. Other medicines keep days null,
                    // even though saveMedicine writes the text "null" into the column for them.
                    if (med.getRepeat() == 1 && !medicinesList.isNull(medicinesList.getColumnIndex("MED_DAYS"))) {
                        med.setDaysFromJson(medicinesList.getString(medicinesList.getColumnIndex("MED_DAYS")));
                    }
                    med.setReminders(getRemindersForMedicine(med.getId()));
                    medicines.add(med);
                } while (medicinesList.moveToNext());
            }
            medicinesList.close();
            database.close();
        }
        return medicines;
    }

    private List<Reminder> getRemindersForMedicine(int medicineId) {
        List<Reminder> reminders = new ArrayList<>();
        // Relies on the connection opened by the caller; the id is an int, so concatenating it
        // cannot change the query's structure.
        Cursor remindersCursor = database.rawQuery("SELECT * FROM REM_TBL WHERE MED_ID = " + medicineId, null);
        if (remindersCursor.getCount() > 0) {
            remindersCursor.moveToFirst();
            do {
                Reminder rem = new Reminder();
                // The reminder's inherited id is set to the medicine id, so getMedicineId returns
                // it later.
                rem.setId(medicineId);
                rem.setReminderId(remindersCursor.getInt(remindersCursor.getColumnIndex("REM_ID")));
                rem.setDose(remindersCursor.getString(remindersCursor.getColumnIndex("REM_DOSE")));
                rem.setTime(remindersCursor.getLong(remindersCursor.getColumnIndex("REM_TIME")));
                reminders.add(rem);
            } while (remindersCursor.moveToNext());
        }
        remindersCursor.close();
        return reminders;
    }

    public void saveMedicine(Medicine medicine) {//inserts a new medicine or updates an existing one, then saves its reminders
        // When a new row is inserted, its id is used for the reminders but is not written back
        // into the medicine object, which keeps -1.
        int medId;
        if (openWritable()) {
            ContentValues cv = new ContentValues();
            cv.put("MED_NAME", medicine.getName());
            cv.put("MED_DESC", medicine.getDescription());
            cv.put("MED_INTAKE", medicine.getIntake());
            cv.put("MED_FREQ", medicine.getFrequency());
            cv.put("MED_REPEAT", medicine.getRepeat());
            // String.valueOf turns a list such as [2, 4] into "[2, 4]", which setDaysFromJson
            // parses back, and turns a null list into the text "null".
            cv.put("MED_DAYS", String.valueOf(medicine.getDays()));
            if (medicine.getId() == -1) {//-1=>new med
                medId = (int) database.insert("MED_TBL", null, cv);
            } else {//existing med
                medId = medicine.getId();
                database.update("MED_TBL", cv, "MED_ID=" + medId, null);
                //remove existing reminders
                for (Reminder rem : medicine.getReminders()) rem.setReminderId(-1);
                database.delete("REM_TBL", "MED_ID=" + medId, null);
            }
            saveReminders(medId, medicine.getReminders());
            database.close();
        }
    }

    /**
     * Needs the connection opened by saveMedicine. A reminder with id -1 becomes a new row; any
     * other id updates its row and moves it under medicineId.
     */
    private void saveReminders(int medicineId, List<Reminder> reminders) {
        for (Reminder reminder : reminders) {
            ContentValues cValues = new ContentValues();
            cValues.put("MED_ID", medicineId);
            cValues.put("REM_DOSE", reminder.getDose());
            cValues.put("REM_TIME", reminder.getTime());
            if (reminder.getReminderId() == -1) {
                database.insert("REM_TBL", null, cValues);
            } else {
                database.update("REM_TBL", cValues, "REM_ID=" + reminder.getReminderId(), null);
            }

        }
    }

    /**
     * Opens and closes its own connection. It inserts when the reminder has no row id and
     * otherwise updates that row, logging the new row id or the number of rows changed.
     */
    public void saveReminder(Reminder reminder) {
        if (openWritable()) {
            ContentValues cValues = new ContentValues();
            cValues.put("MED_ID", reminder.getMedicineId());
            cValues.put("REM_DOSE", reminder.getDose());
            cValues.put("REM_TIME", reminder.getTime());
            if (reminder.getReminderId() == -1) {
                long insertReturnVal = database.insert("REM_TBL", null, cValues);
                DebugLogger.log("Rem Saved", "Saved at id: " + insertReturnVal);
            } else {
                int updateReturnVal = database.update("REM_TBL", cValues, "REM_ID=" + reminder.getReminderId(), null);
                DebugLogger.log("Rem Updated", updateReturnVal + " rows affected.");
            }
            database.close();
        }
    }

    /**
     * Removes the medicine's rows from all three tables before touching the snoozed list, so the
     * alarm work below cannot be undone by a database failure.
     */
    public void deleteMedicine(int medicineId) {
        if (openWritable()) {
            database.delete("MED_TBL", "MED_ID=" + medicineId, null);
            database.delete("REM_TBL", "MED_ID=" + medicineId, null);
            database.delete("SKP_TBL", "MED_ID=" + medicineId, null);
            database.close();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                String snoozedPreference = sp.getString("snoozed_rem", "");
                // An empty preference cannot be parsed as a JSON array, so the case with no
                // snoozed reminders ends in the catch below and the alarm is left unchanged.
                JSONArray snoozedListJson = new JSONArray(snoozedPreference);
                List<Reminder> remaining = new ArrayList<>();
                for (int index = 0; index < snoozedListJson.length(); index++) {
                    Reminder r = new Reminder().fromJson(snoozedListJson.getJSONObject(index));
                    if (r.getId() != medicineId) remaining.add(r);
                }
                // Example: snoozed entries for medicines 3 and 5, deleting medicine 3, leave only
                // the entry for 5, so the alarm is set for its time. The alarm uses the first
                // entry in stored order, not necessarily the earliest time.
                if (remaining.isEmpty()) {
                    new MedAlarmReceiver().cancelAlarm(context);
                    sp.edit().putString("snoozed_rem", "").apply();
                } else {
                    new MedAlarmReceiver().setAlarm(context, remaining.get(0).getTime());
                    // The list's toString joins each Reminder's JSON text inside brackets, so the
                    // preference is again a JSON array that this method can parse next time.
                    sp.edit().putString("snoozed_rem", String.valueOf(remaining)).apply();
                }

            } catch (JSONException je) {
                DebugLogger.log("DELETE_MEDICINE", "No snoozed medicines found");
            }
        }
    }

    public void skipReminder(Reminder reminder) {
        if (openWritable()) {
            insertSkip(reminder);
            database.close();
        }
    }

    /**
     * Uses one connection for the whole batch instead of opening and closing the database for each
     * reminder.
     */
    public void skipReminders(List<Reminder> reminders) {
        if (openWritable()) {
            for (Reminder rem : reminders) {
                insertSkip(rem);
            }
            database.close();
        }
    }

    /**
     * Records the medicine id and the current clock time; the reminder's own scheduled time and id
     * are not stored.
     */
    private void insertSkip(Reminder reminder) {
        ContentValues cVal = new ContentValues();
        cVal.put("MED_ID", reminder.getMedicineId());
        cVal.put("SKP_TIME", new Date().getTime());
        database.insert("SKP_TBL", null, cVal);
    }

    /**
     * Returns up to 25 skips, newest first, starting after dataDelivered rows, so passing 25
     * yields rows 26 to 50. The inner join leaves out skips whose medicine row no longer exists.
     */
    public List<Reminder> getSkippedReminders(int dataDelivered) {
        List<Reminder> skipped = new ArrayList<>();
        if (openReadable()) {
            Cursor skippedCursor = database.rawQuery("SELECT SKP_TBL.SKP_ID, SKP_TBL.SKP_TIME, MED_TBL.MED_ID, MED_TBL.MED_NAME FROM " +
                    "SKP_TBL JOIN MED_TBL ON SKP_TBL.MED_ID = MED_TBL.MED_ID ORDER BY SKP_TBL.SKP_ID DESC LIMIT 25 OFFSET " + dataDelivered, null);
            if (skippedCursor.getCount() > 0) {
                skippedCursor.moveToFirst();
                do {
                    Reminder r = new Reminder();
                    r.setId(skippedCursor.getInt(skippedCursor.getColumnIndex("MED_ID")));
                    // The returned Reminder is reused as a holder: reminderId carries SKP_ID and
                    // time carries the moment of the skip.
                    r.setReminderId(skippedCursor.getInt(skippedCursor.getColumnIndex("SKP_ID")));
                    r.setTime(skippedCursor.getLong(skippedCursor.getColumnIndex("SKP_TIME")));
                    r.setName(skippedCursor.getString(skippedCursor.getColumnIndex("MED_NAME")));
                    skipped.add(r);
                } while (skippedCursor.moveToNext());
            }
            skippedCursor.close();
            database.close();
        }
        return skipped;
    }
}
