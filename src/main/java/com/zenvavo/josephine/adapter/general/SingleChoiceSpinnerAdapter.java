/*
 * Spinner adapter over a list of label/value pairs. Only each pair's first element, the label, is
 * shown, using the platform's simple spinner layouts, while callers read the value through
 * getItem. The list is supplied with setData, which swaps the reference and notifies observers so
 * the spinner redraws.
 */
package com.zenvavo.josephine.adapter.general;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenvavo.util.Util;

import java.util.List;

public class SingleChoiceSpinnerAdapter<T> extends BaseAdapter implements SpinnerAdapter {

    protected List<Pair<String, T>> _optionList;

    @Override
    public Pair<String, T> getItem(int position) {
        return _optionList.get(position);
    }

    @Override
    public int getCount() {
        return Util.sizeOf(_optionList);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change meaning when the list is replaced.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        Pair<String, T> item = getItem(position);
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(item.first);
        // Lets long labels wrap over several lines in the open drop-down; the closed view built in
        // getView keeps the layout's default.
        textView.setSingleLine(false);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        Pair<String, T> item = getItem(position);
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(item.first);
        return convertView;
    }

    /**
     * The list is kept by reference, not copied, so later changes to it show only after another
     * notify.
     */
    public void setData(List<Pair<String, T>> optionList) {
        _optionList = optionList;
        notifyDataSetChanged();
    }
}
