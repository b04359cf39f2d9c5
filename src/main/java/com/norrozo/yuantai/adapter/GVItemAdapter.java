/*
 * Binds each grid tile's icon, name and unread badge from a GVItem list, reusing recycled tile
 * views.
 */
package com.norrozo.yuantai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrozo.yuantai.R;
import com.norrozo.yuantai.bean.GVItem;

import java.util.List;

/**
 * 九宫格: a tile's icon and name, with its unread count as a badge when there is one.
 */
public class GVItemAdapter extends ArrayAdapter<GVItem> {

    public GVItemAdapter(Context context, List<GVItem> list) {
        super(context, R.layout.item_grid, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent with attachToRoot false applies the layout's params
            // while leaving it to the grid to add the view.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_grid, parent, false);
        }
        GVItem item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_item_icon)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_item_name)).setText(item.getName());
        TextView tvNum = (TextView) convertView.findViewById(R.id.tv_item_num);
        // The text is set every time, even to 0, because a recycled view may still show another
        // tile's count.
        tvNum.setText(String.valueOf(item.getNum()));
        // Only a positive count shows the badge: num 3 shows "3", while 0 or below hides it.
        // Setting visibility on every call also resets a recycled view.
        tvNum.setVisibility(item.getNum() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
