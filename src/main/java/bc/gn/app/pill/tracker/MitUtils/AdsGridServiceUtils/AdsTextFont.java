/*
 * TextView that switches to a bold typeface loaded from the app's assets whenever it is inflated
 * from XML with attributes.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import bc.gn.app.pill.tracker.R;

public class AdsTextFont extends AppCompatTextView
{
    public AdsTextFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(attrs);
    }

    public AdsTextFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs);
    }

    public AdsTextFont(Context context) {
        super(context);
        applyFont(null);
    }

    private void applyFont(AttributeSet attrs) {
        // The Context-only constructor passes null, so views built in code keep the default
        // typeface; the styled attributes are obtained and recycled without any being read.
        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyMainTextView);
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Typo Quik Bold_Demo.otf"));
            a.recycle();
        }
    }
}
