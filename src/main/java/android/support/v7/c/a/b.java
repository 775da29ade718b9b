/*
 * Resolves color state lists and drawables for a Context. On API 23 and later the platform answers
 * color lookups directly. On older versions, getColorStateList first tries a per-Context cache
 * keyed by resource id, then inflates the XML with the context's theme and stores the result, and
 * otherwise falls back to ContextCompat. Cache reads and writes share one lock. Drawables are
 * handed straight to AppCompatDrawableManager.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b
{
  /**
   * Weak keys let a Context be collected while its cache entry exists; every read and write goes
   * through CACHE_LOCK.
   */
  private static final WeakHashMap<Context, SparseArray<CacheEntry>> CACHES = new WeakHashMap<>(0);
  private static final Object CACHE_LOCK = new Object();
  private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
  
  public static ColorStateList getColorStateList(Context context, int resId)
  {
    // From API 23 the Context resolves themed color state lists itself, so nothing is cached on
    // this path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resId);
    }
    ColorStateList cachedList = getCachedColorStateList(context, resId);
    if (cachedList != null) {
      return cachedList;
    }
    // Null comes back for plain color values and for XML that fails to parse; such ids are never
    // cached, so each call re-checks them.
    ColorStateList inflatedList = inflateColorStateList(context, resId);
    if (inflatedList != null)
    {
      addToCache(context, resId, inflatedList);
      return inflatedList;
    }
    return ContextCompat.getColorStateList(context, resId);
  }
  
  public static Drawable getDrawable(Context context, int resId)
  {
    return AppCompatDrawableManager.get().getDrawable(context, resId);
  }
  
  private static ColorStateList inflateColorStateList(Context context, int resId)
  {
    // A plain color resource has no XML to parse, so it is left to the ContextCompat fallback.
    if (isColorInt(context, resId)) {
      return null;
    }
    Resources resources = context.getResources();
    XmlResourceParser parser = resources.getXml(resId);
    try
    {
      return ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
    }
    catch (Exception exception)
    {
      // Any inflation error is only logged; the null return sends getColorStateList to the
      // ContextCompat fallback.
      Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", exception);
    }
    finally
    {
      // Closing in finally releases the parser whether inflation succeeded or threw.
      parser.close();
    }
    return null;
  }
  
  // A cached entry is only valid for the configuration it was created under
  private static ColorStateList getCachedColorStateList(Context context, int resId)
  {
    synchronized (CACHE_LOCK)
    {
      SparseArray<CacheEntry> entries = CACHES.get(context);
      if ((entries != null) && (entries.size() > 0))
      {
        CacheEntry entry = entries.get(resId);
        if (entry != null)
        {
          // A mismatch, for example after an orientation change, removes the stale entry and
          // returns null, so the caller re-inflates and re-caches under the new configuration.
          if (entry.configuration.equals(context.getResources().getConfiguration())) {
            return entry.value;
          }
          entries.remove(resId);
        }
      }
      return null;
    }
  }
  
  private static void addToCache(Context context, int resId, ColorStateList colorStateList)
  {
    synchronized (CACHE_LOCK)
    {
      SparseArray<CacheEntry> entries = CACHES.get(context);
      if (entries == null)
      {
        entries = new SparseArray<>();
        CACHES.put(context, entries);
      }
      // SparseArray.append is tuned for ascending keys but still stores correctly for any key
      // order.
      entries.append(resId, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
    }
  }
  
  // True for the color int value types
  private static boolean isColorInt(Context context, int resId)
  {
    Resources resources = context.getResources();
    TypedValue typedValue = getTypedValue();
    // Passing true resolves references, so an alias that points to a color also counts as a color
    // int.
    resources.getValue(resId, typedValue, true);
    return (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT);
  }
  
  private static TypedValue getTypedValue()
  {
    // One TypedValue is reused per thread, so its contents are overwritten by the next lookup on
    // the same thread.
    TypedValue typedValue = TYPED_VALUE.get();
    if (typedValue == null)
    {
      typedValue = new TypedValue();
      TYPED_VALUE.set(typedValue);
    }
    return typedValue;
  }
  
  /**
   * The stored configuration is compared with equals on lookup to decide whether the list is still
   * usable.
   */
  private static class CacheEntry
  {
    final ColorStateList value;
    final Configuration configuration;
    
    CacheEntry(ColorStateList colorStateList, Configuration configuration)
    {
      value = colorStateList;
      this.configuration = configuration;
    }
  }
}
