/*
 * Checks that MedicineDatabase opened at version 2 upgrades a version-1 MED_ALARM.db, where each
 * medicine keeps its reminders as a JSON array in one column, into medicines with separate
 * reminder rows. writeVersion1 creates that file through a plain SQLiteOpenHelper at version 1 and
 * closes it, so the MedicineDatabase opened next sees version 1 and runs its upgrade. describe
 * flattens medicines and their reminders into one string, so each whole migrated result is
 * compared in a single assert.
 */
package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbMigrationTest {

    // Writes a version-1 MED_ALARM.db: rows are {id, name, desc, intake, freq, reminders JSON}.
    private static void writeVersion1(Context context, final Object[]... rows) {
        // The helper only ever creates a fresh version-1 file, so onUpgrade has nothing to do.
        SQLiteOpenHelper v1 = new SQLiteOpenHelper(context, "MED_ALARM.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE MED_TBL(MED_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + " MED_NAME TEXT NOT NULL, MED_DESC TEXT NOT NULL, MED_INTAKE INTEGER NOT NULL,"
                        + " MED_FREQ INTEGER NOT NULL, MED_REMINDERS TEXT NOT NULL);");
            }
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        SQLiteDatabase db = v1.getWritableDatabase();
        for (Object[] row : rows) {
            ContentValues cv = new ContentValues();
            // The casts follow the row layout in the comment above; a value of the wrong type in a
            // row throws ClassCastException.
            cv.put("MED_ID", (Integer) row[0]);
            cv.put("MED_NAME", (String) row[1]);
            cv.put("MED_DESC", (String) row[2]);
            cv.put("MED_INTAKE", (Integer) row[3]);
            cv.put("MED_FREQ", (Integer) row[4]);
            cv.put("MED_REMINDERS", (String) row[5]);
            db.insert("MED_TBL", null, cv);
        }
        // Closing releases the file, so MedicineDatabase opens and upgrades it by itself.
        v1.close();
    }

    /**
     * Each medicine becomes "id name description intake frequency repeat:", followed by "
     * reminderId/dose@time" for each reminder, all inside the list's brackets.
     */
    private static String describe(List<Medicine> meds) {
        List<String> out = new ArrayList<>();
        for (Medicine m : meds) {
            StringBuilder s = new StringBuilder(m.getId() + " " + m.getName() + " " + m.getDescription()
                    + " " + m.getIntake() + " " + m.getFrequency() + " " + m.getRepeat() + ":");
            for (Reminder r : m.getReminders()) s.append(" ").append(r.getId()).append("/")
                    .append(r.getDose()).append("@").append(r.getTime());
            out.add(s.toString());
        }
        return out.toString();
    }

    @Test
    public void version1RemindersJsonBecomesReminderRows() {
        Context context = RuntimeEnvironment.getApplication();
        writeVersion1(context,
                new Object[] {3, "Aspirin", "After lunch", 1, 2,
                        "[{\"reminderId\":-1,\"dose\":\"1\",\"time\":1500000000000,\"snoozeCount\":0},"
                                + "{\"reminderId\":-1,\"dose\":\"0.5\",\"time\":1500030000000}]"},
                new Object[] {7, "Vitamin D", "", 0, 14, "[{\"time\":1500000000000},{\"dose\":\"2\",\"time\":1500003600000}]"});

        // Migrated reminders take their medicine's id (3/... and 7/...) and repeat comes out as 0.
        // Vitamin D's first JSON entry, which has a time but no dose, does not survive, leaving
        // only 7/2@... The empty description shows as two spaces.
        MedicineDatabase db = new MedicineDatabase(context, 2);
        List<Medicine> meds = db.getAllMedicines();
        assertEquals("[3 Aspirin After lunch 1 2 0: 3/1@1500000000000 3/0.5@1500030000000,"
                + " 7 Vitamin D  0 14 0: 7/2@1500003600000]", describe(meds));

        // The upgraded file has the skipped log, joined to the migrated medicines.
        db.skipReminder(meds.get(1).getReminders().get(0));
        // The skip is stored with the migrated MED_ID 7, and the name is found by joining to the
        // medicine.
        assertEquals("Vitamin D", db.getSkippedReminders(0).get(0).getName());
    }

    @Test
    public void emptyVersion1TableUpgradesToAnEmptyListThatTakesNewMedicines() {
        Context context = RuntimeEnvironment.getApplication();
        // Called with no rows, so the version-1 table exists but is empty; the upgrade must still
        // leave usable tables.
        writeVersion1(context);

        MedicineDatabase db = new MedicineDatabase(context, 2);
        assertEquals(0, db.getAllMedicines().size());

        Medicine m = new Medicine();
        m.setName("New");
        m.setDescription("Mon | ");
        m.setRepeat(1);
        m.setDays(Arrays.asList(2));
        m.setReminders(new ArrayList<>(Arrays.asList(new Reminder().withTime(1500000000000L))));
        // On the upgraded file, the first saved medicine gets id 1 and its reminder gets dose "1"
        // and the same id. Intake and frequency stay 0, and repeat is 1, as the expected string
        // shows.
        db.saveMedicine(m);
        List<Medicine> meds = db.getAllMedicines();
        assertEquals("[1 New Mon |  0 0 1: 1/1@1500000000000]", describe(meds));
        // The days list must also come back intact after a save and load.
        assertEquals(Arrays.asList(2), meds.get(0).getDays());
    }
}
