/*
 * A list dialog of names. setLoadingShow clears the list and shows a spinner. setList fills it
 * from Source names and shows the list. A tapped row closes the dialog and then reports its
 * position. The adapter exists from construction, so data can arrive before or after the views are
 * created; showState applies the current flag once the views exist.
 */
package com.norrozo.yuantai.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrozo.yuantai.R;
import com.norrozo.yuantai.bean.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择框: shows loading until the list arrives; a tap reports the position and closes.
 */
public class SelectDialog extends Dialog {

    public interface OnSelectedListener {
        void onSelected(int position);
    }

    private OnSelectedListener onSelectedListener;
    private View pbLoading;
    private ListView lvSelect;
    private ArrayAdapter<String> adapter;
    /**
     * Starts true, so a dialog shown before setList shows the spinner.
     */
    private boolean loading = true;

    public SelectDialog(Context context, int theme) {
        super(context, theme);
        // Created in the constructor so that setList can fill it before the dialog is first shown.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select);
        pbLoading = findViewById(R.id.pb_select_loading);
        lvSelect = (ListView) findViewById(R.id.lv_select);
        lvSelect.setAdapter(adapter);
        lvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reported position indexes the list last passed to setList, so the caller can
                // map it back to its own Source list.
                dismiss();
                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(position);
                }
            }
        });
        // Applies a loading or loaded state that was set before the views existed.
        showState();
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void setLoadingShow() {
        loading = true;
        adapter.clear();
        showState();
    }

    public void setList(List<Source> list) {
        loading = false;
        adapter.clear();
        // Names are added in list order, so positions in the dialog match positions in the
        // caller's list.
        for (Source source : list) {
            adapter.add(source.getName());
        }
        showState();
    }

    private void showState() {
        // The views are null until onCreate, so before then only the flag changes.
        if (pbLoading != null) {
            pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
            lvSelect.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }
}
