package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.school.tcpa.contact.SeparatedListAdapter;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.PathUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resource list screen that adds a sharing dialog and adds the selected item to favorites.
 */
public class ResourceList extends AbstractListActivity {


    private static String debug_tag = "ResourceList";


    /**
     * Must be set before addToMyFavorite runs. That method reads itemFavorite as Boolean,
     * itemPreciseTime as Long and itemImage as Integer, so a missing or differently typed value
     * throws.
     */
    private HashMap<String, Object> tempSelectedResForAddToMyFavorite;

    private LayoutInflater inflater = null;

    private Handler focus_alternate_handler = new Handler();

    /**
     * Shows a single-list dialog with group and contact sections and read/write boxes, prefilled
     * from the current share list of res's itemPath. On OK it sends the checked ids and the
     * permission code to the server.
     */
    public void groupshare2(HashMap<String, Object> res){
        final ArrayList<HashMap<String, Object>> contacts = CM4allAPI.getInstance().getContacts();
        final ArrayList<HashMap<String, Object>> groups = CM4allAPI.getInstance().getGroups();

        String permission = "";
        ArrayList<String> contact_list = new ArrayList<String>();
        ArrayList<String> group_list = new ArrayList<String>();
        for(int i=0; i<contacts.size(); i++){
            // Concatenating with "" turns a missing value into the text "null" instead of a null
            // entry, so the lists never hold null.
            String nickname = "" + contacts.get(i).get("NICKNAME");
            contact_list.add(nickname);
        }
        for(int i=0; i<groups.size(); i++){
            String group_name = "" + groups.get(i).get("GROUP_NAME");
            group_list.add(group_name);
        }

        final String RelativePath = "" + res.get("itemPath");
        final String FolderName = "" + res.get("itemDirText");

        final ArrayList<String> cis = new  ArrayList<String>();
        final ArrayList<String> gis = new  ArrayList<String>();
        // Entries with ACCOUNT are contacts and entries with GROUP_ID are groups, both matched
        // later by display name. Any other entry carries the permission, and the last such entry
        // wins.
        ArrayList<HashMap<String, Object>> current = CM4allAPI.getInstance().getShareList(RelativePath);
        for(int i=0; i<current.size(); i++){
            HashMap<String, Object> target = current.get(i);
            if( target.get("ACCOUNT") != null){
                cis.add("" + target.get("NICKNAME"));
            }
            else if( target.get("GROUP_ID") != null){
                gis.add("" + target.get("GROUP_NAME"));
            }
            else{ // permission
                permission = "" + target.get("PERMISSION");
            }
        }

        SpannableStringBuilder font = new SpannableStringBuilder( "分享 " +FolderName);
        StyleSpan sp = new StyleSpan(Typeface.ITALIC);
        ScaleXSpan sp2 = new ScaleXSpan(1f);
        RelativeSizeSpan RES = new RelativeSizeSpan(0.75f);
        font.setSpan(RES, 0, FolderName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The dialog's content view is set with zero padding, and a custom title view replaces the
        // default title.
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.popup_ex, null);
        alert.setView(alertView,0,0,0,0);//把checkbox介面填充ALERT

        //客制化popup title
        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView) titleView.findViewById(R.id.popup_title);
        title.setText( getResources().getString(R.string.sharing) + FolderName);
        alert.setCustomTitle(titleView);

        final ListView pop_lv = (ListView) alertView.findViewById(R.id.pop_listview);

        // The name lists keep the order of contacts and groups, so an index in a name list is also
        // an index into the matching source list.
        ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, group_list);
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, contact_list);


        pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SeparatedListAdapter pop_adapter = new  SeparatedListAdapter(this);
        // A section with no entries gets no header at all, which changes the position offsets used
        // when checking and reading rows.
        if(group_adapter.getCount() >0){
            pop_adapter.addSection(getResources().getString(R.string.group_title),group_adapter);
        }
        if(contact_adapter.getCount() >0){
            pop_adapter.addSection(getResources().getString(R.string.contact_title),contact_adapter);
        }
        pop_lv.setAdapter(pop_adapter);

        pop_lv.setOnFocusChangeListener(new OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){//hard code
                // Moves the selection to the first row each time the list gains focus. It is
                // posted ahead of any queued messages.
                focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
                    @Override
                    public void run() {
                        pop_lv.setSelection(0);
                    }
                });

            }
            }
        });

        final Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button) alertView.findViewById(R.id.contact_listview);
        final CheckBox writeBox = (CheckBox) alertView.findViewById( R.id.writeBox );
        final CheckBox readBox = (CheckBox) alertView.findViewById( R.id.readBox );
        // Permission codes: 1 is read, 2 is write, 3 is both. Any other or missing value falls
        // back to read only here, while groupshare_old leaves both boxes unchecked.
        if("1".equals(permission)){
            readBox.setChecked(true);
        }
        else if("2".equals(permission)){
            writeBox.setChecked(true);
        }
        else if("3".equals(permission)){
            readBox.setChecked(true);
            writeBox.setChecked(true);
        }
        else{
            readBox.setChecked(true);
        }

        int type_amount = pop_adapter.getViewTypeCount();
        Log.v("debug_tag", "type amount : " + type_amount);

        // A count of 3 is treated as both sections shown, and 2 as only one. Positions below
        // assume each shown section starts with one header row.
        if(type_amount == 3 ){
            //active group
            for(int i=0; i<gis.size(); i++){
                int index = group_list.indexOf(gis.get(i));
                Log.v("debug_tag", gis.get(i) + " = " + index);
                if(index != -1){
                    // The group section's header sits at position 0, so group index 2 is list
                    // position 3.
                    pop_lv.setItemChecked(index+1, true);
                }
            }
            //active contact
            for(int i=0; i<cis.size(); i++){
                int index = contact_list.indexOf(cis.get(i));
                // Worked example: with 4 groups, the contact at list index 1 lands at position 4 +
                // 1 + 2 = 7. The base is computed even when the index is -1, but it is used only
                // when the index is found.
                int base = group_list.size()+index+2; // skips both section headers
                Log.v("debug_tag", cis.get(i) + " = " + base);
                if(index != -1){
                    pop_lv.setItemChecked(base, true);
                }
            }
        }
        else if(type_amount == 2 ){
            if(group_adapter.getCount() > 0){ // group
                //active group
                for(int i=0; i<gis.size(); i++){
                    int index = group_list.indexOf(gis.get(i));
                    if(index != -1){
                        pop_lv.setItemChecked(index+1, true);
                    }
                }
            }
            else{ //  contact
                //active contact
                for(int i=0; i<cis.size(); i++){
                    int index = contact_list.indexOf(cis.get(i));
                    if(index != -1){
                        pop_lv.setItemChecked(index+1, true);
                    }
                }
            }
        }

        // Final aliases so the OK listener can capture the name lists.
        final ArrayList<String>  gl = group_list;
        final ArrayList<String>  cl = contact_list;
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();
                String gids="";
                String uids="";
                if(type_amount == 3){
                for(int i=0; i<pop_adapter.getCount(); i++){
                    int type = pop_adapter.getItemViewType(i);
                    String temp = (String) pop_adapter.getItem(i);
                    Boolean status = lv_checked.get(i);
                    if(status){
                        // Header rows match neither type and are skipped. Rows map back to ids by
                        // display name, so two entries with the same name both resolve to the
                        // first one's id.
                        if(type == 1){ // group
                            int index = gl.indexOf(temp);
                            String gid = "" + groups.get(index).get("GROUP_ID");
                            gids += gid+";";
                        }
                        else if(type == 2){ // contact
                            int index = cl.indexOf(temp);
                            String uid = "" + contacts.get(index).get("ACCOUNT");
                            uids += uid+";";
                        }
                    }
                }
            }
            else if(type_amount == 2){
                // With one section the header is at position 0 and both sides use the same offset.
                // Which id list to build depends only on whether groups exist.
                if(group_adapter.getCount() >0){ // group
                    for(int i=0; i<pop_adapter.getCount(); i++){
                        Boolean status = lv_checked.get(i);
                        if(status){
                            String temp = (String) pop_adapter.getItem(i);
                            int index = gl.indexOf(temp);
                            String gid = "" + groups.get(index).get("GROUP_ID");
                            gids += gid+";";
                        }
                    }
                }
                else{// contact
                    for(int i=0; i<pop_adapter.getCount(); i++){
                        Boolean status = lv_checked.get(i);
                        if(status){
                            String temp = (String) pop_adapter.getItem(i);
                            int index = cl.indexOf(temp);
                            String uid = "" + contacts.get(index).get("ACCOUNT");
                            uids += uid+";";
                        }
                    }
                }
            }
            else{
                Log.w("debug_tag", "群組及聯絡人列表均為空白");
            }
                // The length check is needed because on an empty string lastIndexOf gives -1,
                // which also equals length-1. Example: "12;15;" becomes "12;15", and "" stays "".
                if(gids.lastIndexOf(";") == gids.length()-1 && gids.length()!=0){
                    gids = gids.substring(0, gids.length()-1);
                }
                if(uids.lastIndexOf(";") == uids.length()-1  && uids.length()!=0){
                    uids = uids.substring(0, uids.length()-1);
                }
                Boolean update_status = false;
                // Both updates always run, share list first and then permission. Success is
                // reported only when both return true.
                update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
                // Encodes the boxes back into the same codes read above, with 0 for neither box.
                String new_permission = "0";
                if (readBox.isChecked() && writeBox.isChecked()) {
                    new_permission = "3";
                }
                else if(writeBox.isChecked()){
                    new_permission = "2";
                }
                else if(readBox.isChecked()){
                    new_permission = "1";
                }
                else{
                    new_permission = "0";
                }
                Boolean update_status2 = false;
                update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
                if(update_status && update_status2){
                    Toast.makeText(ResourceList.this.getApplication(),
                            ResourceList.this.getResources().getString(R.string.groupshare_update_success),
                            Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(ResourceList.this.getApplication(),
                            ResourceList.this.getResources().getString(R.string.groupshare_update_failed),
                            Toast.LENGTH_LONG).show();
                }

                alert.dismiss();
            }
        });
        abortBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                alert.dismiss();
            }
        });
        alert.show();
    }
    /**
     * Same flow as groupshare2, but groups and contacts sit in two separate lists without headers,
     * so list positions equal source indices directly.
     */
    public void groupshare_old(HashMap<String, Object> res){
        final ArrayList<HashMap<String, Object>> contacts = CM4allAPI.getInstance().getContacts();
        final ArrayList<HashMap<String, Object>> groups = CM4allAPI.getInstance().getGroups();

        String permission = "";
        ArrayList<String> contact_list = new ArrayList<String>();
        ArrayList<String> group_list = new ArrayList<String>();
        for(int i=0; i<contacts.size(); i++){
            String nickname = "" + contacts.get(i).get("NICKNAME");
            contact_list.add(nickname);
        }
        for(int i=0; i<groups.size(); i++){
            String group_name = "" + groups.get(i).get("GROUP_NAME");
            group_list.add(group_name);
        }

        final String RelativePath = "" + res.get("itemPath");
        final String FolderName = "" + res.get("itemDirText");

        final ArrayList<String> cis = new  ArrayList<String>();
        final ArrayList<String> gis = new  ArrayList<String>();
        ArrayList<HashMap<String, Object>> current = CM4allAPI.getInstance().getShareList(RelativePath);
        for(int i=0; i<current.size(); i++){
            HashMap<String, Object> target = current.get(i);
            if( target.get("ACCOUNT") != null){
                cis.add("" + target.get("NICKNAME"));
            }
            else if( target.get("GROUP_ID") != null){
                gis.add("" + target.get("GROUP_NAME"));
            }
            else{ // permission
                permission = "" + target.get("PERMISSION");
            }
        }

        SpannableStringBuilder font = new SpannableStringBuilder( "分享 " +FolderName);
        StyleSpan sp = new StyleSpan(Typeface.ITALIC);
        ScaleXSpan sp2 = new ScaleXSpan(1f);
        RelativeSizeSpan RES = new RelativeSizeSpan(0.75f);
        font.setSpan(RES, 0, FolderName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.popup, null);
        alert.setView(alertView,0,0,0,0);//把checkbox介面填充ALERT

        //客制化popup title
        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView) titleView.findViewById(R.id.popup_title);
        title.setText( getResources().getString(R.string.sharing) + FolderName);
        alert.setCustomTitle(titleView);

        ListView group_lv = (ListView) alertView.findViewById(R.id.group_listview);

        ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, group_list);
        group_lv.setAdapter(group_adapter);
        group_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ListView contact_lv = (ListView) alertView.findViewById(R.id.notification_listview);
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, contact_list);
        contact_lv.setAdapter(contact_adapter);
        contact_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        group_lv.setOnFocusChangeListener(new OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
                        @Override
                        public void run() {
                            group_lv.setSelection(0);
                        }
                    });
                }
            }});
        contact_lv.setOnFocusChangeListener(new OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
                        @Override
                        public void run() {
                            contact_lv.setSelection(0);
                        }
                    });
                }
            }});

        final Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button) alertView.findViewById(R.id.contact_listview);
        final CheckBox writeBox = (CheckBox) alertView.findViewById( R.id.writeBox );
        final CheckBox readBox = (CheckBox) alertView.findViewById( R.id.readBox );
        if("1".equals(permission)){
            readBox.setChecked(true);
        }
        else if("2".equals(permission)){
            writeBox.setChecked(true);
        }
        else if("3".equals(permission)){
            readBox.setChecked(true);
            writeBox.setChecked(true);
        }


        // Positions need no header offset here, unlike groupshare2.
        for(int i=0; i<cis.size(); i++){
            int index = contact_list.indexOf(cis.get(i));
            if(index != -1){
                contact_lv.setItemChecked(index, true);
            }
        }
        for(int i=0; i<gis.size(); i++){
            int index = group_list.indexOf(gis.get(i));
            if(index != -1){
                group_lv.setItemChecked(index, true);
            }
        }

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray group_checked = group_lv.getCheckedItemPositions();
                SparseBooleanArray contact_checked = contact_lv.getCheckedItemPositions();

                String gids="";
                String uids="";

                // Checked positions index groups and contacts directly because each adapter is
                // built from its name list in source order.
                for(int i=0; i<groups.size(); i++){
                    if(group_checked.get(i)){
                        String gid = "" + groups.get(i).get("GROUP_ID");
                        gids += gid+";";
                    }
                }

                for(int i=0; i<contacts.size(); i++){
                    if(contact_checked.get(i)){
                        String uid = "" + contacts.get(i).get("ACCOUNT");
                        uids += uid+";";
                    }
                }

                Log.v("debug_tag", "read and download : " + readBox.isChecked());
                Log.v("debug_tag", "upload : " + writeBox.isChecked());

                // Drops the trailing separator; an empty string is left as is.
                if(gids.lastIndexOf(";") == gids.length()-1 && gids.length()!=0){
                    gids = gids.substring(0, gids.length()-1);
                }
                if(uids.lastIndexOf(";") == uids.length()-1  && uids.length()!=0){
                    uids = uids.substring(0, uids.length()-1);
                }

                Boolean update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
                String permission = "0";
                if (readBox.isChecked() && writeBox.isChecked()) {
                    permission = "3";
                }
                else if(writeBox.isChecked()){
                    permission = "2";
                }
                else if(readBox.isChecked()){
                    permission = "1";
                }
                Boolean update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, permission);

                if(update_status && update_status2){
                    Toast.makeText(ResourceList.this.getApplication(),
                            ResourceList.this.getResources().getString(R.string.groupshare_update_success),
                            Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(ResourceList.this.getApplication(),
                            ResourceList.this.getResources().getString(R.string.groupshare_update_failed),
                            Toast.LENGTH_LONG).show();
                }

                alert.dismiss();
            }});

        abortBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                alert.dismiss();} });
        alert.show();
    }

    @Override
    public void addToMyFavorite() {
        Log.i(debug_tag, "已經在清單內? "+ tempSelectedResForAddToMyFavorite.get("itemFavorite"));
        // An entry already marked as a favorite is not stored again; only a toast is shown.
        if ((Boolean) tempSelectedResForAddToMyFavorite.get("itemFavorite")) {
            Log.i(debug_tag, "已經在我的最愛清單內");
            AppUtils.showToastLong(this, R.string.toast_favorite_exist);
        } else {
            String absPath = tempSelectedResForAddToMyFavorite.get("itemAbsPath").toString();
            Log.i(debug_tag, "absPath= " + absPath);
            String temp = DomainController.getLocalDirFullPath();
            Log.i(debug_tag, "domain_dir= " + temp);
            // The directory path must contain a '/', because substring(-1) throws. When the path
            // ends in '/', temp is "/" and the file name is appended directly. Either "/data/x/"
            // or "/data/x" gives "/data/x/a.pdf".
            int last_index = temp.lastIndexOf("/");
            temp = temp.substring(last_index);
            String localFileLocation = DomainController.getLocalDirFullPath();
            if ("/".equals(temp)) {
                localFileLocation += PathUtils.filename(absPath);
            } else {
                localFileLocation = localFileLocation + "/" + PathUtils.filename(absPath);
            }

            String itemName = tempSelectedResForAddToMyFavorite.get("itemFileText").toString();
            String displayTime = tempSelectedResForAddToMyFavorite.get("itemTime").toString();
            long preciseTime = (Long) tempSelectedResForAddToMyFavorite.get("itemPreciseTime");
            String displaySize = tempSelectedResForAddToMyFavorite.get("itemSize").toString();
            int imageFlag = (Integer) tempSelectedResForAddToMyFavorite.get("itemImage");

            // The returned id is used just below to read the stored row back.
            String favoriteId = DataBaseHelper.getInstance().newFavorite(localFileLocation, itemName, displayTime, preciseTime, displaySize, imageFlag);

            Log.d(debug_tag, "itemName= " + itemName);
            Log.d(debug_tag, "absPath= " + absPath);
            Log.d(debug_tag, "localFileLocation= " + localFileLocation);
            Log.d(debug_tag, "imageFlag= " + imageFlag);
            Log.d(debug_tag, "size= " + displaySize);

            Log.d(debug_tag, "favoriteId= " + favoriteId);

            // The in-memory favorite list gets the stored row before the list is refreshed.
            MyFavoriteList.addTempFavorite(DataBaseHelper.getInstance().getFavorite(favoriteId));
            refreshDataSetChanged();
            AppUtils.showToastLong(this, R.string.toast_favorite_add_success);
        }
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }






}
