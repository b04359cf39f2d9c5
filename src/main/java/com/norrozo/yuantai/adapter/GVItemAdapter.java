package com.norrozo.yuantai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrozo.yuantai.R;
import com.norrozo.yuantai.bean.GVItem;

import java.util.List;

/**
 * 九宫格: a tile's icon and name, with its unread count as a badge when there is one.
 */
public class GVItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<GVItem> list;

    public GVItemAdapter(Context context, List<GVItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false);
        }
        GVItem item = list.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_item_icon)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_item_name)).setText(item.getName());
        TextView tvNum = (TextView) convertView.findViewById(R.id.tv_item_num);
        tvNum.setText(String.valueOf(item.getNum()));
        tvNum.setVisibility(item.getNum() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
