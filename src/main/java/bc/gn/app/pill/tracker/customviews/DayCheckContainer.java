/*
 * Collects the day numbers from the DayChecker views placed directly inside this LinearLayout and
 * turns them into a short text list. It keeps no state of its own and reads each child's checked
 * flag at call time, so the result always reflects the current toggles.
 */
package bc.gn.app.pill.tracker.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class DayCheckContainer extends LinearLayout {
    public DayCheckContainer(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    public DayCheckContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DayCheckContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Walks the direct children in layout order and keeps the day of each checked DayChecker,
     * skipping any other view type. It returns null when the layout has no children at all, but an
     * empty list when children exist and none is checked. Example: Mon (2) checked, Wed (4)
     * unchecked and Fri (6) checked give [2, 6].
     */
    public List<Integer> getCheckedDays(){
        List<Integer> days=null;
        if(getChildCount()>0){
            days=new ArrayList<>();
            for (int i=0; i < getChildCount(); i++) {
                if(getChildAt(i) instanceof DayChecker){
                    DayChecker checker=(DayChecker)getChildAt(i);
                    if(checker.isChecked()) days.add(checker.getDay());
                }
            }
        }

        return days;
    }

    public String getStringFormattedCheckedDays(){

        // Each day adds a three-letter name followed by a separator, so [2, 6] becomes "Mon | Fri
        // | " with a trailing separator. A number outside 1 to 7 adds nothing.
        List<Integer> days=getCheckedDays();
        String output="";
        for (Integer day : days){
            switch (day){
                case 1:
                    output="Sun | ";
                    break;
                case 2:
                    output+="Mon | ";
                    break;
                case 3:
                    output+="Tue | ";
                    break;
                case 4:
                    output+="Wed | ";
                    break;
                case 5:
                    output+="Thu | ";
                    break;
                case 6:
                    output+="Fri | ";
                    break;
                case 7:
                    output+="Sat | ";
                    break;
            }
        }

        return output;
    }
}
