/*
 * Feeds the navigation drawer's ListView from a list of DrawerMenuListAdapterItem entries. Headers
 * and separators get the header layout, and every other entry gets the menu layout. Each row's
 * label comes from its item and is blanked for separators. loadImageForMenuItem then either hides
 * the row's image or hands its URL to the shared ImageLoader, depending on
 * AppConfig.ShowDrawerImages and whether a URL is present.
 */
package com.obvador.app.platform.view.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;

import java.util.List;

public class DrawerMenuListAdapter extends BaseAdapter {
    /**
     * Held by reference as passed in; its size and order define the row positions used by getCount
     * and getView.
     */
    private List<DrawerMenuListAdapterItem> mItems;
    private final Context mContext;

    public DrawerMenuListAdapter(Context context, List<DrawerMenuListAdapterItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerMenuListAdapterItem item = mItems.get(position);

        View v;

        // Separators share the header layout and differ from headers only because their label is
        // cleared below.
        if (item.isHeader || item.isSeperator) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.drawer_list_header_item, parent, false);
        } else {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.drawer_list_menu_item, parent, false);
        }

        //Set text value.
        TextView textView = (TextView) v.findViewById(R.id.list_view_item_label);
        textView.setText(item.label);
        // A separator keeps its title in the item but shows an empty label.
        if (item.isSeperator){
            textView.setText("");
        }

        loadImageForMenuItem(v, item);

        return v;
    }

    private void loadImageForMenuItem(View view, DrawerMenuListAdapterItem item) {

        ImageView imageView = (ImageView) view.findViewById(R.id.list_view_item_image);

        if (imageView != null) {

            // With drawer images switched off, any row whose layout has an image view hides it.
            if (AppConfig.ShowDrawerImages == false) {

                imageView.setVisibility(View.GONE);

            } else {
                // In this branch, header and separator rows leave their image view's visibility as
                // the layout set it.
                if (item.isSeperator || item.isHeader) {
                    return;
                }

                // A missing or empty URL hides the image instead of attempting a load.
                if (item.url == null || item.url.isEmpty()) {
                    imageView.setVisibility(View.GONE);
                    return;
                }

                // The load goes through the ImageLoader singleton; if the call throws, the image
                // view is hidden.
                try {
                    ImageLoader loader = ImageLoader.getInstance();
                    loader.displayImage(item.url, imageView, new SimpleImageLoadingListener() {});
                } catch (Exception ex) {
                    //cannot load image for what ever reason
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
