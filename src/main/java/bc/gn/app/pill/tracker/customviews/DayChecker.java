/*
 * Draws a round toggle with a one-letter weekday label and keeps a day number and a checked flag.
 * Every change to the flag swaps the background between a filled and a hollow drawable, sets the
 * text colour and tells the listener, if one is set. The attribute-taking constructors read day
 * and checked from XML and attach a click handler that flips the flag and plays a pop animation.
 * The context-only constructor starts checked, never calls setDay and attaches no click handler.
 */
package bc.gn.app.pill.tracker.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;

public class DayChecker extends FrameLayout {

    private boolean checked;
    private int day;
    private TextView dayText;
    /**
     * Stays null until setCheckListener is called, so the setChecked calls made during
     * construction notify nobody.
     */
    private OnCheckListener checkListener=null;
    private FrameLayout frame;

    public interface OnCheckListener{
        void onCheckChanged(int dayId,boolean checked);
    }

    public DayChecker(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // The layout is inflated without a parent and then added as this frame's only child, so
        // dayText and frame point into that child.
        View v=inflate(getContext(), R.layout.layout_day_checker,null);
        dayText=v.findViewById(R.id.day_textView);
        frame=v.findViewById(R.id.day_checker_frame);
        // Here day keeps its default of 0 and setDay is never called, so the label keeps whatever
        // text the layout defines.
        setChecked(true);
        addView(v);
    }

    public DayChecker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        final View v=inflate(getContext(), R.layout.layout_day_checker,null);
        dayText= v.findViewById(R.id.day_textView);
        frame=v.findViewById(R.id.day_checker_frame);


        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.DayChecker, 0, 0);
        try {
            // An XML tag that omits the attributes yields day 1 (Sunday) and unchecked.
            day = a.getInteger(R.styleable.DayChecker_day, 1);
            checked=a.getBoolean(R.styleable.DayChecker_checked,false);
            this.setChecked(checked);
            setDay(day);
            final Animation pop = AnimationUtils.loadAnimation(getContext(), R.anim.pop_anim);
            // The handler sits on the inflated child rather than on this view, and the animation
            // is loaded once and reused for every tap.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isChecked()) setChecked(false);
                    else setChecked(true);
                    view.startAnimation(pop);
                }
            });
            addView(v);
        } finally {
            a.recycle();
        }
    }

    public DayChecker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Updates the drawable and text colour to match the flag, then notifies the listener on every
     * call, even when the value does not change. The listener receives this view's id, not the day
     * number.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if(checked) {
            frame.setBackground(getResources().getDrawable(R.drawable.round_filled));
            dayText.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else {
            frame.setBackground(getResources().getDrawable(R.drawable.round_hollow));
            dayText.setTextColor(Color.parseColor("#666666"));
        }
        invalidate();
        requestLayout();
        if(checkListener!=null) checkListener.onCheckChanged(this.getId(),checked);
    }

    public int getDay() {
        return day;
    }

    /**
     * Numbering runs 1 for Sunday to 7 for Saturday, the same as java.util.Calendar's DAY_OF_WEEK.
     * A value outside 1 to 7 is still stored but leaves the label text unchanged.
     */
    public void setDay(int day) {

        this.day = day;
        Log.e("aaaaaaaa===>",String.valueOf(day));
        switch (day){
            case 1:
                dayText.setText("S");
                break;
            case 2:
                dayText.setText("M");
                break;
            case 3:
                dayText.setText("T");
                break;
            case 4:
                dayText.setText("W");
                break;
            case 5:
                dayText.setText("T");
                break;
            case 6:
                dayText.setText("F");
                break;
            case 7:
                dayText.setText("S");
                break;
        }
        invalidate();
        requestLayout();
    }

    public OnCheckListener getCheckListener() {
        return checkListener;
    }

    public void setCheckListener(OnCheckListener listener) {
        this.checkListener = listener;
    }
}
