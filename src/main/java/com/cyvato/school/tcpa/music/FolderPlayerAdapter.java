/*
 * Adapter that turns a list of maps into numbered rows for the folder player, with the "itemText"
 * value as each row's title. A status icon is shown only on the row at song_index, and only while
 * playing is true. set_index and playing only change fields; rows already on screen update only
 * when the list is redrawn, which this class does not trigger.
 */
package com.cyvato.school.tcpa.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderPlayerAdapter extends BaseAdapter {
    ArrayList<HashMap<String, Object>> mList;
    LayoutInflater mInflater;
    Context mContext;
    /**
     * Whether playback is running; while false, no row shows the status icon.
     */
    boolean playing;
    /**
     * Row of the current song; it stays 0 when the two-argument constructor is used.
     */
    int song_index;
    
    private class ViewHolder {
        TextView id;
        TextView title;
        ImageView status;
    }
    
    public FolderPlayerAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        playing = false;
    }
    
    /**
     * Same as the first constructor, but also sets the row marked as current.
     */
    public FolderPlayerAdapter(Context context, ArrayList<HashMap<String, Object>> list, int index) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        song_index = index;
        playing = false;
    }
    
    @Override
    public int getCount() {
        // The list is kept by reference, so the count follows any changes the caller makes to it.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just list positions, so they are not stable across reordering.
        return position;
    }
    
    public void set_index(int index) {
        song_index = index;
    }
    
    public void playing(boolean status) {
        playing = status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        HashMap<String, Object> res = (HashMap<String, Object>)getItem(position);
        // Concatenating with "" turns a missing key into the text "null" instead of throwing.
        String abs_path = "" + res.get("itemAbsPath");
        String item_type = "" + res.get("itemType");
        // Only "true" (in any case) gives true; a missing "itemType" ("null") gives false.
        boolean isdir_flag = Boolean.parseBoolean(item_type);
        
        // Reuses a recycled row and its cached child views when one is available, and inflates a
        // new row only when none is.
        if(convertView==null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.folder_player_item, null);
            holder.id = (TextView)convertView.findViewById(R.id.song_id);
            holder.title = (TextView)convertView.findViewById(R.id.song_title);
            holder.status = (ImageView)convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Numbers shown start at 1, so position 0 is shown as "1.".
        int sid = 1+position;
        // Both branches set the same number and title and hide the icon, so the directory flag
        // does not change the row here.
        if(isdir_flag) {
            holder.id.setText(sid+".");
            holder.title.setText(""+res.get("itemText"));
            holder.status.setVisibility(View.INVISIBLE);
        } else {
            holder.id.setText(sid+".");
            holder.title.setText(""+res.get("itemText"));
            holder.status.setVisibility(View.INVISIBLE);
        }
        
        // show the status icon only on the song that is currently playing
        if(playing && position==song_index) {
            // For example, with playing true and song_index 2, only the third row shows the icon.
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // The icon is hidden explicitly because a recycled row may still show it from an
            // earlier position.
            holder.status.setVisibility(View.INVISIBLE);
        }
        
        return convertView;
    }

}
