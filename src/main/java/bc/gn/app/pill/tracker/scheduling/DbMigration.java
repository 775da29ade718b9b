package bc.gn.app.pill.tracker.scheduling;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import bc.gn.app.pill.tracker.models.Reminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Converts the old schema, where each MED_TBL row kept its reminders as a JSON array in
 * MED_REMINDERS, into one where each reminder is its own REM_TBL row.
 */
public class DbMigration {
    /**
     * Order matters: every medicine is copied to TEMP_MED_TBL and its reminders to REM_TBL before
     * MED_TBL is dropped and the temporary table takes its name. Only the two new-table CREATE
     * statements swallow SQL errors; any other failure propagates.
     */
    static void migrate(SQLiteDatabase db)
    {
        // Create new table to store reminders
        try{
            db.execSQL("CREATE TABLE IF NOT EXISTS REM_TBL(REM_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    " MED_ID INTEGER NOT NULL, REM_DOSE TEXT NOT NULL, REM_TIME TEXT NOT NULL);");
        }catch (SQLException e){e.printStackTrace();}

        // SKP_TBL is the skipped log table
        try{
            db.execSQL("CREATE TABLE IF NOT EXISTS SKP_TBL(SKP_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    " MED_ID INTEGER NOT NULL, SKP_TIME TEXT NOT NULL);");
        }catch (SQLException e){e.printStackTrace();}


        // Create temporary table with the new columns
        db.execSQL("CREATE TABLE IF NOT EXISTS TEMP_MED_TBL (" +
                "MED_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " MED_NAME TEXT NOT NULL," +
                " MED_DESC TEXT NOT NULL," +
                " MED_INTAKE INTEGER NOT NULL," +
                " MED_REPEAT INTEGER NOT NULL DEFAULT 0," +
                " MED_DAYS TEXT DEFAULT NULL," +
                " MED_FREQ INTEGER NOT NULL);");

        // Get all medicines from the MED_TBL table
        Cursor c = db.rawQuery("SELECT * FROM MED_TBL", null);

        // Iterate through each medicine to extract values
        if (c.getCount() > 0)
            for(c.moveToFirst();; c.moveToNext())
            {
                int medid = c.getInt(c.getColumnIndex("MED_ID"));

                // Start by migrating common values to the temporary table
                ContentValues cv = new ContentValues();
                // The old id is set explicitly instead of being left to AUTOINCREMENT, so the
                // REM_TBL rows below still point at the right medicine.
                cv.put("MED_ID", medid);
                cv.put("MED_NAME", c.getString(c.getColumnIndex("MED_NAME")));
                cv.put("MED_DESC", c.getString(c.getColumnIndex("MED_DESC")));
                cv.put("MED_INTAKE", c.getInt(c.getColumnIndex("MED_INTAKE")));
                // MED_REPEAT and MED_DAYS are not copied, so every migrated medicine gets repeat 0
                // and no days.
                cv.put("MED_FREQ", c.getInt(c.getColumnIndex("MED_FREQ")));
                db.insert("TEMP_MED_TBL", null, cv);

                // Get reminder data in JSON List
                List<Reminder> reminders = parseReminders(c.getString(c.getColumnIndex("MED_REMINDERS")));

                // Extract data and insert into REM_TBL table
                for (Reminder r : reminders)
                {
                    cv = new ContentValues();
                    cv.put("MED_ID", medid);
                    cv.put("REM_DOSE", r.getDose());
                    // Stored as the decimal text of the time value, e.g. 1500000000000 becomes
                    // "1500000000000".
                    cv.put("REM_TIME", String.valueOf(r.getTime()));
                    db.insert("REM_TBL", null, cv);
                }
                // The loop has no condition of its own. This break ends it after the last row, and
                // the getCount guard keeps an empty cursor out of it.
                if (c.isLast()) break;
            }
        c.close();

        // Drop old table
        db.execSQL("DROP TABLE MED_TBL;");

        // Rename new table to original old table name
        db.execSQL("ALTER TABLE TEMP_MED_TBL RENAME TO MED_TBL");
    }

    /**
     * Text that isn't a JSON array gives an empty list. If an element is not an object, the
     * reminders read before it are still returned; an object without a dose or time is left out.
     */
    public static List<Reminder> parseReminders(String json)
    {
        List<Reminder> reminders = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                Reminder r = new Reminder().fromJson(arr.getJSONObject(i));
                if (r != null) reminders.add(r);
            }
        }catch (JSONException e){e.printStackTrace();}
        return reminders;
    }
}
