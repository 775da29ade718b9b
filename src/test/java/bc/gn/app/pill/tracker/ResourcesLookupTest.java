/*
 * Checks that b resolves colour state lists and drawables from the app resources under AppTheme. A
 * second test forces SDK_INT to 22 and checks that repeated lookups in one context return the same
 * ColorStateList, while another context gets its own instance.
 */
package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.c.a.b;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResourcesLookupTest {
    /**
     * State set used to read the colour the list gives for the selected state.
     */
    private static final int[] SELECTED = {android.R.attr.state_selected};

    /**
     * tab_text must give this ARGB value when selected and this one by default.
     */
    private static void assertTabText(ColorStateList list) {
        assertEquals(0xFFFFFFFF, list.getColorForState(SELECTED, 0));
        assertEquals(0xB3FFFFFF, list.getDefaultColor());
    }

    @Test
    public void coloursAndDrawablesResolveFromTheAppResources() {
        // The theme wrapper lets theme attributes in the resources resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertTabText(b.getColorStateList(context, R.color.tab_text));
        assertEquals(0xFF1565C0, b.getColorStateList(context, R.color.colorPrimary).getDefaultColor());
        Drawable ring = b.getDrawable(context, R.drawable.ic_settings); // a 24dp oval
        // The cast fails unless ic_settings inflates to a GradientDrawable.
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) ring).getShape());
        // 24dp is converted with the display density and rounded, as the asserted width.
        assertEquals(Math.round(24 * context.getResources().getDisplayMetrics().density), ring.getIntrinsicWidth());
    }

    @Test
    public void beforeSdk23ColourStateListsAreInflatedOncePerContext() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set through reflection. The finally block restores the real value so later
        // tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            Context one = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
            Context two = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
            ColorStateList first = b.getColorStateList(one, R.color.tab_text);
            assertTabText(first);
            assertSame(first, b.getColorStateList(one, R.color.tab_text));
            // two is a separate wrapper, so it must get a different instance.
            assertNotSame(first, b.getColorStateList(two, R.color.tab_text));
            assertEquals(0xFF1565C0, b.getColorStateList(one, R.color.colorPrimary).getDefaultColor());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
