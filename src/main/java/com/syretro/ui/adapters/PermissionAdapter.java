/*
 * Binds a list of OKPermission beans to list rows, inflating the permission_row layout and filling
 * its title view with each bean's permission title.
 */
package com.syretro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.beans.OKPermission;

import java.util.ArrayList;

/**
 * One row for each pending permission, showing its title.
 */
public class PermissionAdapter extends ArrayAdapter<OKPermission> {

    public PermissionAdapter(Context context, ArrayList<OKPermission> permissions) {
        super(context, R.layout.permission_row, permissions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its title is rewritten. A new row is inflated against
        // the parent without being attached, because the list attaches it.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.permission_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.permission_title)).setText(getItem(position).getPermissionTitle());
        return convertView;
    }
}
