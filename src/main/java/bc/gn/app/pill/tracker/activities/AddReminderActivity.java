/*
 * Hosts AddMedicineFragment as the add and edit screen for medicines, passing along whatever
 * Medicine the starting intent carried.
 */
package bc.gn.app.pill.tracker.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.fragments.AddMedicineFragment;
import bc.gn.app.pill.tracker.models.Medicine;

/**
 * Holds the medicine form: empty when adding, filled from the "Medicine" extra when editing.
 */
public class AddReminderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_reminder);
        // Only the first creation adds the form; after a rotation the fragment manager brings back
        // the existing one, and adding another would stack two forms.
        if (savedInstanceState == null) {
            Medicine medicine = (Medicine) getIntent().getSerializableExtra("Medicine");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.add_reminder_container, AddMedicineFragment.newInstance(medicine))
                    .commit();
        }
    }
}
