package com.cyvato.school.tcpa;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.text.TextEditor;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class ResourceList extends AbstractListActivity {

    private static String debug_tag = "ResourceList";

    public ImageButton filesdownloadBtn = null;

    private ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>(); //正規化勾選下載檔案
    private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>(); //將多檔下載作實體下載(過濾本地有檔情況)
    public CustomListAdapter Filelist_adapter = null;
    private ArrayList<HashMap<String, Object>> file_list = null;
    private ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();

    private HashMap<String, Object> tempSelectedResForAddToMyFavorite;
    private ProgressDialog waitDialog;
    private boolean change = false;
    private final static int REQUEST_TEXT_EDIT = 991;

    public static int IN_NORMAL = -1;

    public int currentMode = IN_NORMAL;

    public static DomainController domain;

    /**
     * Created during activity construction on the main thread, so its messages run there. DownTask
     * posts to it from a background thread to start multiFileProcessDownload on the UI side.
     */
    private Handler multi_download_handler = new Handler(){
        public void handleMessage(Message msg) {
            Bundle bundle = new Bundle();
            bundle = msg.getData();
            multiFileProcessDownload(need_download_list);
        }
    };

    class CB_modified extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... arg0) {
            // 1 marks every non-folder item as selected and 0 clears them; any other value changes
            // nothing. The contains check keeps song_list free of duplicates.
            if (arg0[0] == 1) {
                for(HashMap<String, Object> selectedRes : file_list) {
                    // Any TYPE value other than "true" (case-insensitive) counts as a file. A
                    // missing TYPE throws on toString.
                    if (!Boolean.parseBoolean(selectedRes.get("TYPE").toString())) {//更新勾選狀態的變動
                        selectedRes.remove("CHECKBOX");
                        selectedRes.put("CHECKBOX", "selected");
                        if(!song_list.contains(selectedRes)) {
                            song_list.add(selectedRes);
                        }
                    }
                }
            } else if (arg0[0] == 0) {
                for(HashMap<String, Object> selectedRes : file_list) {
                    if (!Boolean.parseBoolean(selectedRes.get("TYPE").toString())) {//更新勾選狀態的變動

                        if(song_list.contains(selectedRes)) {
                            song_list.remove(selectedRes);
                        }
                        selectedRes.remove("CHECKBOX");
                        selectedRes.put("CHECKBOX", "");//default: not selected
                    }
                }
            }
            return null;
        }

        /**
         * The maps were changed in place, so the adapter has to be told to redraw.
         */
        protected void onPostExecute(String result) {
            Filelist_adapter.notifyDataSetChanged();
        }
    }

    class AddFavoritesTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            for(HashMap<String, Object> selectedRes : download_list) {
                tempSelectedResForAddToMyFavorite = selectedRes;
                Log.i(debug_tag, "已經在清單內? " + tempSelectedResForAddToMyFavorite.get("itemFavorite"));
                //Check the selected resource.
                if ((Boolean) tempSelectedResForAddToMyFavorite.get("itemFavorite")) {
                    Log.i(debug_tag, "已經在我的最愛清單內");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToastLong(ResourceList.this, R.string.toast_favorite_exist);
                        }
                    });
                } else {
                    String absPath = tempSelectedResForAddToMyFavorite.get("itemAbsPath").toString();
                    Log.i(debug_tag, "absPath= " + absPath);
                    String localFileLocation;
                    String temp = domain.getLocalDirFullPath();//目前所在目錄
                    Log.i(debug_tag, "domain_dir= " + temp);
                    // Precondition: the local directory path contains a "/", since substring(-1)
                    // would throw. temp is "/" only when the path ends with a slash, e.g. "/x/d/"
                    // appends the file name directly and "/x/d" inserts a separator first.
                    int last_index = temp.lastIndexOf("/");
                    temp = temp.substring(last_index);
                    localFileLocation = domain.getLocalDirFullPath();
                    if("/".equals(temp)) {
                        localFileLocation += PathUtils.filename(absPath);
                    } else {
                        localFileLocation = localFileLocation + "/" + PathUtils.filename(absPath);
                    }
                    String itemName;
                    String size;
                    if ((Boolean) tempSelectedResForAddToMyFavorite.get("itemType")) {
                        // Folder
                        itemName = tempSelectedResForAddToMyFavorite.get("itemText").toString();
                        File file = new File(localFileLocation);
                        // A folder favorite gets its local directory created, so the stored
                        // location exists. The mkdirs result is only logged.
                        if(!file.exists()){
                            boolean result = file.mkdirs();
                            Log.w("debug_tag", "mkdir result : "+ result);
                        }
                        long folder_size = getFolderSize(tempSelectedResForAddToMyFavorite);
                        // Folder sizes carry a trailing ", ", but file sizes are stored as they
                        // come.
                        size = UnitUtils.convertUnit(folder_size) + ", ";
                    } else {
                        // File
                        itemName = tempSelectedResForAddToMyFavorite.get("itemFileText").toString();
                        size = tempSelectedResForAddToMyFavorite.get("itemSize").toString();
                    }
                    String displayTime = tempSelectedResForAddToMyFavorite.get("itemTime").toString();
                    // The casts require itemPreciseTime to be stored as Long and itemImage as
                    // Integer, or a ClassCastException stops the whole task.
                    long preciseTime = (Long)tempSelectedResForAddToMyFavorite.get("itemPreciseTime");

                    int imageFlag = (Integer) tempSelectedResForAddToMyFavorite.get("itemImage");
                    String favoriteId = DataBaseHelper.getInstance().newFavorite(localFileLocation, itemName, displayTime, preciseTime, size, imageFlag);
                    Log.d(debug_tag, "itemName= " + itemName);
                    Log.d(debug_tag, "absPath= " + absPath);
                    Log.d(debug_tag, "localFileLocation= " + localFileLocation);
                    Log.d(debug_tag, "displayTime= " + displayTime);
                    Log.d(debug_tag, "preciseTime= " + preciseTime);
                    Log.d(debug_tag, "imageFlag= " + imageFlag);
                    Log.d(debug_tag, "size= " + size);
                    Log.d(debug_tag, "favoriteId= " + favoriteId);

                    MyFavoriteList.addTempFavorite(DataBaseHelper.getInstance().getFavorite(favoriteId));
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            AppUtils.showToastLong(ResourceList.this, R.string.toast_favorite_add_success);
            setResourceListAdapter();
            filesdownloadBtn.setSelected(false);
            // Leaves selection mode whatever the per-item outcome was.
            currentMode = IN_NORMAL;
            refreshDataSetChanged();
        }
    }

    class CheckAndMultiDownload extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
        boolean copy_result = false;

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(ArrayList<HashMap<String, Object>>... arg0) {
            // Only items that GetReadableList returns are downloaded. An empty result resets the
            // button and the list instead of starting ProcessDownloadFiles.
            payload = GetReadableList(arg0[0]);
            if(payload.size() > 0) {
                copy_result = true;
            } else {
                copy_result = false;
            }
            return null;
        }

        public void onPostExecute(String result){
            Log.d("debug_tag", "copy result = "+copy_result);
            if(copy_result) {
                ProcessDownloadFiles task = new ProcessDownloadFiles();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
            } else {
                filesdownloadBtn.setSelected(false);
                setResourceListAdapter();
            }
        }
    }

    class CheckAndCopy extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
        boolean copy_result = false;

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(ArrayList<HashMap<String, Object>>... arg0) {
            payload = GetReadableList(arg0[0]);
            for (int i = 0; i < payload.size(); i++) {
                Log.d("debug_tag", "" + payload.get(i).get("itemAbsPath"));
            }
            if (payload.size() > 0) {
                copy_result = true;
            } else {
                copy_result = false;
            }
            return null;
        }

        public void onPostExecute(String result){
            if(copy_result) {
                multiFileProcessCopy(payload);
                setResourceListAdapter();
                String path = DomainController.getCurrentURI();
                // lastIndexOf != -1 is a contains test. After copying from GroupShared,
                // MediaWizard or U-Drive paths, the user is asked to pick a target.
                if (path.lastIndexOf("/GroupShared") != -1
                        || path.lastIndexOf("/MediaWizard") !=-1
                        || path.lastIndexOf("/U-Drive") != -1) {
                    pick_target();
                }
            } else {
                filesdownloadBtn.setSelected(false);
                setResourceListAdapter();
            }
        }
    }

    class CheckAndDownload extends AsyncTask<HashMap<String, Object>, String, String> {

        JSONArray array = new JSONArray();
        HashMap<String, Object> res = new HashMap<String, Object>();
        String dir_path = "";
        String path = "";
        String permission = "-1";

        protected void onPreExecute() {
            // waitDialog is shared by the three permission-checking tasks. Each one overwrites it,
            // and it is dismissed only if still showing.
            waitDialog = ProgressDialog.show(ResourceList.this,
                    getString(R.string.dialog_title),
                    getString(R.string.msg_progress_login)
            );
        }

        @Override
        protected String doInBackground(HashMap<String, Object>... arg0) {
            res = arg0[0];
            String name = res.get("itemText") + "";
            dir_path = res.get("itemAbsPath") + "";
            // Strips the item name to get its parent directory, e.g. ".../GroupShared/a/b.txt"
            // with name "b.txt" gives ".../GroupShared/a/". String.replace removes every
            // occurrence of the name, not only the trailing one.
            dir_path = dir_path.replace(name, "");

            permission = GetCurrentPermission(dir_path);

            return null;
        }

        public void onPostExecute(String result){
            Log.d("debug_tag", "gs目錄點擊檔案");

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            Log.d("debug_tag", "permission = "+permission);
            //可讀 or 可編輯
            if("1".equals(permission) || "3".equals(permission)) {
                String localFolder = DomainController.getLocalRootPath() + res.get("itemFilePath").toString();
                // Files opened for viewing go to the cache tree, not the synced local tree. Every
                // occurrence of CYVATO_LOCAL_DIR in the path is swapped.
                localFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
                File file = new File(localFolder);
                if (file.exists()) {
                    try {
                        String remote_time = res.get("itemTime") + "";
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        Date local_date = new Date(file.lastModified());
                        // The remote time has only minute precision and parses to the start of
                        // that minute. A cached copy modified at any moment in that minute or
                        // later counts as current. A parse failure lands in the catch below, so
                        // nothing is downloaded or opened.
                        if (sdf.parse(remote_time).getTime() > local_date.getTime()) {
                            //板端檔案比較新，重新下載
                            Log.d("debug_tag", "遠端檔案比較新, 重新下載");
                            long filesize = Long.parseLong(res.get("itemPreciseSize").toString());
                            String remote_path = res.get("itemAbsPath") + "";
                            remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
                            String fileName = res.get("itemText") + "";
                            // With the alert enabled, on a 3G connection, a file at or above the
                            // size limit (inclusive) goes through openTransmissionAlert instead of
                            // downloading right away.
                            if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()
                                    && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
                                openTransmissionAlert(remote_path, localFolder, fileName);
                            } else {
                                DownloadAndOpen task = new DownloadAndOpen();
                                task.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        remote_path, localFolder, fileName);
                            }
                        } else {
                            //板端檔案一樣新，開啟本地檔案
                            String ext = FileUtils.getExtension(localFolder);
                            Log.d("debug_tag", "本地端已有檔案, 直接開啟");
                            // txt files open in the in-app editor; everything else goes to
                            // OpenFileCommand.
                            if("txt".equals(ext)) {
                                Log.d("debug_tag", "cacheFolder= " + localFolder);
                                String folder = DomainController.getCurrentURI();
                                Bundle bundle = new Bundle();
                                bundle.putString("folder_path", folder);
                                bundle.putString("file_path", localFolder);

                                Intent intent = new Intent(ResourceList.this,TextEditor.class);
                                intent.putExtras(bundle);

                                // Set before the editor is launched, so it is already true when
                                // the REQUEST_TEXT_EDIT result comes back.
                                change = true;

                                startActivityForResult(intent, REQUEST_TEXT_EDIT);
                            } else {
                                new OpenFileCommand(ResourceList.this, localFolder).execute();
                            }
                        }
                    } catch (Exception e) {
                        Log.w("debug_tag", "convert date failed, "+ e.getMessage());
                    }
                } else {
                    // Same download path as the stale-cache case above, used when no cached copy
                    // exists.
                    long filesize = Long.parseLong(res.get("itemPreciseSize").toString());
                    String remote_path = res.get("itemAbsPath") + "";
                    remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
                    String fileName = res.get("itemText") + "";
                    if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()
                            && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
                        openTransmissionAlert(remote_path, localFolder, fileName);
                    } else {
                        DownloadAndOpen task = new DownloadAndOpen();
                        task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                remote_path, localFolder, fileName);
                    }
                }
            } else {
                NoPermissionAlert();
            }
        }
    }

    class CheckReadPermission extends AsyncTask<HashMap<String, Object>, String, String> {

        JSONArray array = new JSONArray();
        HashMap<String, Object> res = new HashMap<String, Object>();
        String dir_path = "";
        String path = "";
        String permission = "-1";

        protected void onPreExecute() {
            waitDialog = ProgressDialog.show(ResourceList.this,
                    getString(R.string.dialog_title),
                    getString(R.string.msg_progress_login)
            );
        }

        @Override
        protected String doInBackground(HashMap<String, Object>... arg0) {
            res = arg0[0];
            String name = res.get("itemText") + "";
            dir_path = res.get("itemAbsPath") + "";
            dir_path = dir_path.replace(name, "");
            String gs_root = CyvaToEnv.PORTAL_URI + "/dav/webdav.php/GroupShared/";
            Log.d("debug_tag", "dir_path = "+dir_path);
            // At the GroupShared root only folders get a code. Codes 1 or 3 on the folder itself
            // become 8, and any other code becomes 9. A file at the root keeps "-1" and gets the
            // no-permission alert.
            if(gs_root.equals(dir_path)) {
                //在目錄上
                if((Boolean)res.get("itemType")) {
                    //目錄可以複製
                    dir_path = res.get("itemAbsPath")+"";
                    permission = GetCurrentPermission(dir_path);
                    if("1".equals(permission) || "3".equals(permission)) {
                        permission = "8";
                    } else {
                        permission = "9";
                    }
                }
            } else {
                permission = GetCurrentPermission(dir_path);
            }
            return null;
        }

        public void onPostExecute(String result){

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            Log.d("debug_tag", "permission = "+permission);
            //可讀 or 可編輯
            if("1".equals(permission) || "3".equals(permission) || "8".equals(permission) || "9".equals(permission)) {
                Log.v("debug_tag", "有複製, 下載權限");
                showContextDialog(res, permission);
            } else {
                NoPermissionAlert();
            }
        }
    }

    class DownTask extends AsyncTask<String, String, String> {

        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();

        @Override
        protected String doInBackground(String... arg0) {

            String serverFileFolder;
            String davFilePath;
            String localFolder;
            ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();

            // Keeps only items that domain.checkLocalExist reports as absent locally.
            // need_download_list is replaced only when something remains; if nothing is missing,
            // no message is sent and the list stays as it was.
            for(HashMap<String, Object> selectedRes : need_download_list) {
                serverFileFolder = selectedRes.get("itemFilePath").toString();
                davFilePath = selectedRes.get("itemPath").toString();
                localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
                if (!domain.checkLocalExist(localFolder, davFilePath)) {
                    payload.add(selectedRes);
                }
            }

            if(payload.size() > 0) {
                need_download_list = payload;
                Message m = new Message();
                Bundle b = new Bundle();
                multi_download_handler.sendMessage(m);
            }
            return null;
        }

    }

    class ConvertTask extends AsyncTask<String, String, String> {

        Boolean result = false;

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {

            // The status is only logged; it does not affect the request.
            String times = CM4allAPI.getInstance().getConvertStatus();
            Log.d("debug_tag", "times = "+times);

            // arg0[0] is the DAV path, which the convert API takes without the "/dav/webdav.php"
            // prefix. arg0[1] is the conversion type.
            String path = arg0[0].replace("/dav/webdav.php", "");
            String type = arg0[1];

            Log.v("debug_tag", "path= " + path);
            Log.v("debug_tag", "type = " + type);

            result = CM4allAPI.getInstance().convertReq(path, type);

            return "";
        }

        public void onPostExecute(String useless){
            if(result) {
                Toast.makeText(getApplication(),
                        getResources().getString(R.string.convert_request_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplication(),
                        getResources().getString(R.string.convert_request_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    class CheckAndAddFavorite extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
        boolean copy_result = false;

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(ArrayList<HashMap<String, Object>>... arg0) {
            // An empty readable list resets the button and list, and ProcessFavoriteFiles is never
            // started.
            payload = GetReadableList(arg0[0]);
            if(payload.size() > 0) {
                copy_result = true;
            } else {
                copy_result = false;
            }
            return null;
        }

        public void onPostExecute(String result){
            Log.d("debug_tag", "copy result = " + copy_result);
            if (copy_result) {
                ProcessFavoriteFiles task = new ProcessFavoriteFiles();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
            } else {
                filesdownloadBtn.setSelected(false);
                setResourceListAdapter();
            }
        }
    }

    class CheckAndUpload extends AsyncTask<String, String, String> {

        String type = "";
        String dir_path = "";
        String path = "";
        String permission = "-1";

        protected void onPreExecute() {
            waitDialog = ProgressDialog.show(ResourceList.this,
                    getString(R.string.dialog_title),
                    getString(R.string.msg_progress_login)
            );
        }

        @Override
        protected String doInBackground(String... arg0) {
            // arg0[0] is the directory to check and arg0[1] is a dialog id as a decimal string.
            dir_path = arg0[0];
            type = arg0[1];

            permission = GetCurrentPermission(dir_path);

            return null;
        }

        public void onPostExecute(String result){

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            Log.v("debug_tag", "permission = "+permission);
            //可編輯
            if("2".equals(permission) || "3".equals(permission)) {
                Log.v("debug_tag", "允許上傳");
                // A non-numeric type throws NumberFormatException here on the UI thread. Every
                // branch passes the parsed type to showDialog.
                if(2 == Integer.parseInt(type)) {
                    showDialog(2);
                } else if(4 == Integer.parseInt(type)) {
                    showDialog(4);
                } else {
                    showDialog(Integer.parseInt(type));
                }
            } else {
                NoPermissionAlert();
            }

        }
    }
}
