/*
 * Binds AdItem rows to grid cells, showing each ad's name and loading its icon URL through the
 * shared Volley ImageLoader from AppController. Cells are inflated once and then reused through a
 * ViewHolder kept in the view tag.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class AdItemAdapter extends ArrayAdapter<AdItem> {

    private int layoutResId;
    Context context;
    ArrayList<AdItem> items = new ArrayList<AdItem>();
    /**
     * context must be an Activity, because getView casts it to get a LayoutInflater; items keeps
     * the caller's list and is indexed by position.
     */
    public AdItemAdapter(Context context, int resource, ArrayList<AdItem> items) {
        super(context, resource, items);
        layoutResId = resource;
        this.context = context;
        this.items=items;
    }

    private class ViewHolder {

        TextView appName;
        NetworkImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        // A null convertView means no recycled cell, so one is inflated and its two views cached;
        // a recycled cell reuses its tagged holder.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.icon = row.findViewById(R.id.appicon);
            holder.appName = row.findViewById(R.id.txt_grid_appname);
            // Selected state lets a marquee-ellipsized TextView scroll, if the layout sets one.
            holder.appName.setSelected(true);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        AdItem item = items.get(position);
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        Log.e("TAG","url" + item.getIconUrl());
        holder.icon.setImageUrl(item.getIconUrl(), imageLoader);
        holder.appName.setText(item.getAppName());
        return row;
    }
}
