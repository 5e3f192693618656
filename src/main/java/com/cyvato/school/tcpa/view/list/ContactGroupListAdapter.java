/*
 * Shows an array of group names as list rows and caches one view holder per position in
 * holderMaps. A row is inflated and given its name only when no view is passed in or its position
 * has no cached holder. Otherwise the cached row for that position is returned and the passed view
 * is ignored.
 */
package com.cyvato.school.tcpa.view.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;

import java.util.HashMap;

public class ContactGroupListAdapter extends ArrayAdapter<String> {
    HashMap<Integer, ViewHolder> holderMaps = new HashMap<Integer, ViewHolder>();
    private final Activity context;
    private final String[] groupList;

    public ContactGroupListAdapter(Activity context, String[] groupList) {
        super(context, R.layout.contact_group_listitem, groupList);
        this.groupList = groupList;
        this.context = context;
        holderMaps = new HashMap<Integer, ViewHolder>();
    }

    static class ViewHolder {
        View rootView;
        TextView groupName;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // The name is set only when a row is built, so later changes to the groupList array do not
        // reach a cached row.
        if (view != null && holderMaps.containsKey(position)) {
            holder = holderMaps.get(position);
        } else {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.contact_group_listitem, null, true);
            holder = new ViewHolder();
            holder.rootView = view;
            holder.groupName = (TextView) holder.rootView.findViewById(R.id.ContactsGroupName);
            holder.groupName.setText(groupList[position]);
            if (holderMaps.containsKey(position))
                holderMaps.remove(position);
            holderMaps.put(position, holder);
        }
        return holder.rootView;
    }

}
