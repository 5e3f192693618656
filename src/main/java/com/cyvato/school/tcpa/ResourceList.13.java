package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;
import com.cyvato.school.tcpa.api.DeleteAPI;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceList extends AbstractListActivity {

    /**
     * Static, so the whole app shares one controller and one activity reference. Dialogs and
     * toasts here use ma as their context.
     */
    public static DomainController domain;
    public static ResourceList ma;

    /**
     * currentMode holds one of these values. processPaste does nothing for IN_NORMAL.
     */
    public static int IN_NORMAL = -1;
    public static int IN_COPY_PASTE = 1;
    public static int IN_MOVE_PASTE = 2;
    private static String debug_tag = "ResourceList";

    private ProgressDialog progressDialog = null;

    public ImageButton filesdownloadBtn = null;

    /*
     *
     * 紀錄多檔，
     *
     * */
    private ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>();

    private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();

    public int currentMode = IN_NORMAL;

    /**
     * Copy and move only queue items and set the mode. The server operation happens later in
     * pasteFiles, which reads currentMode.
     */
    public void multiFileProcessCopy(final ArrayList<HashMap<String, Object>> list) {
        currentMode = IN_COPY_PASTE;
        for (final HashMap<String, Object> selectedRes : list) {
            domain.insertItemToTmpList(selectedRes);
        }
        // 多檔進行中
        AppUtils.showToastLong(ma, R.string.ready_files_process);
    }

    public void multiFileProcessMove(final ArrayList<HashMap<String, Object>> list) {
        // 進入多檔-移動模式
        currentMode = IN_MOVE_PASTE;
        for (final HashMap<String, Object> selectedRes : list) {
            domain.insertItemToTmpList(selectedRes);
        }
        // 多檔進行中
        AppUtils.showToastLong(ma, R.string.ready_files_process);
    }

    /**
     * 多檔刪除
     *
     * @param list
     */
    public void multiFileProcessDelete(final ArrayList<HashMap<String, Object>> list) {
        openMultiDeleteDialog(list);
    }

    /**
     * 多選刪除開啟確認刪除對話框
     *
     * @param Files_mdata the selected files/directories
     */
    private void openMultiDeleteDialog(final ArrayList<HashMap<String, Object>> Files_mdata) {
        // The message reads the first item's name, so the list must hold at least one entry.
        new AlertDialog.Builder(ma).setTitle(String.format(getResources().getString(R.string.delete_files_items), Files_mdata.size()))
                .setMessage(String.format(getResources().getString(R.string.delete_files_items_msg), Files_mdata.get(0).get("itemText")))
                .setIcon(android.R.drawable.ic_menu_help).setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (HashMap<String, Object> selectedRes : Files_mdata) {
                  // Each item is deleted with its own DeleteAPI call. This path does not touch
                  // favourite records or thumbnails.
                  new DeleteAPI().deleteItems(selectedRes.get("itemParentPath").toString(),selectedRes.get("itemText").toString());
                }
                resetMultiMode();
                filesdownloadBtn.setSelected(false);
                refreshDataSetChanged();
                AppUtils.showToastLong(ma, R.string.delete_complete);
            }

            private void cleanMyFavoriteRecord(String id) {
                MyFavoriteList.deleteFavorite(id);
                DataBaseHelper.getInstance().deleteFavorite(id);
            }


        }).setNegativeButton(
                R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel so else. */
                        filesdownloadBtn.setSelected(false);
                        refreshDataSetChanged();
                        resetMultiMode();
                    }
                }).show();
    }

    private void openMultiDeleteDialog2(final ArrayList<HashMap<String, Object>> Files_mdata) {
        new AlertDialog.Builder(ma).setTitle(String.format(getResources().getString(R.string.delete_files_items), Files_mdata.size()))
                .setMessage(String.format(getResources().getString(R.string.delete_files_items_msg), Files_mdata.get(0).get("itemText")))
                .setIcon(android.R.drawable.ic_menu_help).setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                String folder_path = DomainController.getCurrentURI();
                // The WebDAV prefix is removed to get the server folder path. The root then
                // becomes an empty string, which is mapped to "/".
                folder_path = folder_path.replace("/dav/webdav.php", "");
                if ("".equals(folder_path)) folder_path = "/";
                Log.v("debug_tag", "folder_path = " + folder_path);

                String src = "";

                // 判斷是否在 /GroupShared 目錄
                if (!"/GroupShared".equals(folder_path)) {
                    for (HashMap<String, Object> res : Files_mdata) {
                        String fileName = "" + res.get("itemText");
                        src += fileName + ";";
                        /**刪除縮圖star*/
                        String filetype = FileUtils.getExtension(res.get("itemText").toString()).toLowerCase();
                        int type = IconParser.file_Icon(filetype);
                        if (type == R.drawable.video || type == R.drawable.image) {
                            // Thumbnail removal failures are logged and skipped so one bad item
                            // does not stop the remaining deletes.
                            try {
                                String local_path = "" + res.get("itemAbsPath");
                                // The thumbnail mirrors the server path under the thumbnail
                                // directory with ".jpg" appended. CYVATO_URL + "/a/b.mp4" becomes
                                // THUMB_LOCATION_NO_SLASH + "/a/b.mp4.jpg".
                                local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
                                local_path = local_path + ".jpg";
                                File file = new File(local_path);
                                Boolean result = false;
                                if (file.exists()) {
                                    result = file.delete();
                                }
                                Log.v("debug_tag", "刪除縮圖 " + result);
                            } catch (Exception e) {
                                Log.w("debug_tag", "刪除縮圖失敗");
                            }
                        }
                        /**刪除縮圖end*/
                    }
                    // Drops the trailing ";" so the names reach moveToRecycle as "a.txt;b.jpg".
                    // The list must not be empty, because lastIndexOf would return -1.
                    src = src.substring(0, src.lastIndexOf(";"));
                    CM4allAPI.getInstance().moveToRecycle(folder_path, src);
                    resetMultiMode();
                    filesdownloadBtn.setSelected(false);
                    refreshDataSetChanged();
                    Toast.makeText(getApplication(), getResources().getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
                } else {
                    /**
                     * 逐一刪除，並清除對應的我的最愛紀錄
                     *
                     * */
                    for (HashMap<String, Object> selectedRes : Files_mdata) {


                        // Favourite records are cleared only when the server delete returned true.
                        // The thumbnail is removed either way.
                        if (DomainController.delete(selectedRes.get("itemPath").toString())) {
                            String localFileLocation = LocalManipulate.newInstance().getRootPath() + selectedRes.get("itemFilePath").toString();
                            String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
                            cleanMyFavoriteRecord(matchFavoriteId);
                        }
                        // 這邊是刪除縮圖的部分
                        String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
                        int type = IconParser.file_Icon(filetype);
                        if (type == R.drawable.video || type == R.drawable.image) {
                            try {
                                String local_path = "" + selectedRes.get("itemAbsPath");
                                local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
                                local_path = local_path + ".jpg";
                                File file = new File(local_path);
                                Boolean result = false;
                                if (file.exists()) {
                                    result = file.delete();
                                }
                                Log.v("debug_tag", "刪除縮圖 " + result);
                            } catch (Exception e) {
                                Log.w("debug_tag", "刪除縮圖失敗");
                            }
                        }
                    }

                    resetMultiMode();
                    filesdownloadBtn.setSelected(false);
                    refreshDataSetChanged();
                    AppUtils.showToastLong(ma, R.string.delete_complete);
                }
            }

            private void cleanMyFavoriteRecord(String id) {
                MyFavoriteList.deleteFavorite(id);
                DataBaseHelper.getInstance().deleteFavorite(id);
            }


        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked cancel so else. */
                filesdownloadBtn.setSelected(false);
                refreshDataSetChanged();
                resetMultiMode();
            }
        }).show();
    }

    /**
     * 提示蜂巢3G/4G連線下，容量大小 - 顯示Transmission Alert的對話框
     *
     * @param list
     */
    private void multifavoriteTransmissionAlert(final ArrayList<HashMap<String, Object>> list) {
        // OK downloads the whole list and starts adding favourites. Cancel restores the adapter
        // and leaves multi-select mode.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.transmission_alert_label)
                .setMessage(R.string.transmission_alert_txt).setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                multiFileProcessDownload(list);
                AddFavoritesTask task = new AddFavoritesTask();
                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queueing behind
                // other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
            }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                /* User clicked cancel so else. */
                setResourceListAdapter();
                filesdownloadBtn.setSelected(false);
                currentMode = IN_NORMAL;
                refreshDataSetChanged();
            }
        }).show();
    }

    public void multiFileProcessToMyFavorite(final ArrayList<HashMap<String, Object>> list) {
        /**
         * 要先過濾 若該檔案已存在的話就要先過濾
         * star ===============================================*/
        final ArrayList<HashMap<String, Object>> favo_list = new ArrayList<HashMap<String, Object>>();
        final ArrayList<HashMap<String, Object>> payload = list;

        // The size check is skipped when the alert is off or the connection is not 3G. Only items
        // missing locally are downloaded, while download_list keeps the full selection.
        if (!CyvaToSiteInfo.TRANSMISSION_ALERT_STATE ||  !connectionIs3G()) {
            /**不存在的話就加入*/
            for (HashMap<String, Object> selectedRes : list) {
                selectedRes.get("itemText").toString();
                String serverFileFolder = selectedRes.get("itemFilePath").toString();
                String davFilePath = selectedRes.get("itemPath").toString();
                String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
                if (!domain.checkLocalExist(localFolder, davFilePath)) {
                    favo_list.add(selectedRes);
                }
            }

            multiFileProcessDownload(favo_list);
            download_list = list;
            AddFavoritesTask task = new AddFavoritesTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        } else {
            // Local checks and size summing run off the UI thread. The outcome is posted through
            // multifile_add_favorite, and "result" is true when the missing items reach the alert
            // threshold.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long total_size = 0;
                    for (HashMap<String, Object> selectedRes : payload) {
                        String serverFileFolder = selectedRes.get("itemFilePath").toString();
                        String davFilePath = selectedRes.get("itemPath").toString();
                        String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
                        if (!domain.checkLocalExist(localFolder, davFilePath)) {
                            // itemPreciseSize must parse as a long, or the thread ends with
                            // NumberFormatException and no message is sent.
                            total_size += Long.parseLong(selectedRes.get("itemPreciseSize").toString());
                            need_download_list.add(selectedRes);
                        }
                    }
                    download_list = payload;
                    if (total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
                        Message m = new Message();
                        Bundle data = new Bundle();
                        data.putBoolean("result", true);
                        m.setData(data);
                        multifile_add_favorite.sendMessage(m);
                    } else {
                        Message m = new Message();
                        Bundle data = new Bundle();
                        data.putBoolean("result", false);
                        m.setData(data);
                        multifile_add_favorite.sendMessage(m);
                    }
                }
            }).start();
        }
        /* end=============================================*/
    }

    public void selectAllItems() {
        setAllCheckBox(domain.getMultifileList(DomainController.getCurrentListItem()), true);
    }

    public void deselectAllItems() {
        setAllCheckBox(domain.getMultifileList(DomainController.getCurrentListItem()), false);
    }

    /**
     * Every item is set explicitly to "selected" or "", so no entry keeps a stale checkbox state
     * before the adapters are rebuilt.
     */
    private void setAllCheckBox(final ArrayList<HashMap<String, Object>> mapList, final boolean state) {
        for (final HashMap<String, Object> map : mapList) {
            map.remove("itemListCheckBox");
            if (state) {
                map.put("itemListCheckBox", "selected");
            } else {
                map.put("itemListCheckBox", "");
            }
        }
        setResourceListAdapters();
    }

    /**
     * Any failure is logged and swallowed. Steps after the failing one are then skipped, so the
     * mode may stay unchanged.
     */
    public void resetMultiMode() {
        // modify some status
        try {
            domain.resetTmpListItem();
            currentMode = IN_NORMAL;
            deselectAllItems();
            setResourceListAdapter();
            filesdownloadBtn.setSelected(false);
        } catch (final Exception e) {
            Log.w("debug_tag", "重設多選模式失敗, " + e.getMessage());
        }
    }

    private void handleCopy(final HashMap<String, Object> selectedRes) {
        domain.insertItemToTmpList(selectedRes);
        currentMode = IN_COPY_PASTE;
        AppUtils.showToastLong(ma, R.string.ready_files_process);
        //if not here , then the item dont need refresh
        setResourceListAdapter();
    }

    /**
     * The progress dialog cannot be cancelled. It stays until myCopyPasteHandler receives message
     * 0, which is sent once after every queued item is processed, whatever each result was.
     */
    public void pasteFiles() {
        progressDialog = ProgressDialog.show(ResourceList.this, getString(R.string.dialog_title), getString(R.string.msg_progress_login), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //the list was from TmpList@Domain
                final ArrayList<HashMap<String, Object>> list = domain.getTmpListItem();
                for (final HashMap<String, Object> selectedRes : list) {
                    processPaste(selectedRes);
                }
                myCopyPasteHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Expects itemAbsPath as the full source URL, itemText as the bare name, and itemPath as the
     * WebDAV path compared against the destination.
     */
    private void processPaste(final HashMap<String, Object> currentHashMap) {
        //notice : the way of getting key and value from map : itemAbsPath as relative path
        //notice : the way of getting key and value from map : itemPath as web dav path
        final String sourceName = currentHashMap.get("itemAbsPath").toString();
        final String fileName = currentHashMap.get("itemText").toString();
        final String destFileDir = DomainController.getCurrentURI();
        String destinationName = destFileDir + "/" + fileName;
        int f = 1;

        Log.i(debug_tag, "來源" + sourceName);
        Log.i(debug_tag, "destFileDir= " + destFileDir);

        boolean same_dir = false;

        if (currentMode == IN_COPY_PASTE) {
            Log.i(debug_tag, "進入複製貼上環境");

            // Source and destination are the same path only when pasting into the source's own
            // folder. A "copy_" prefix is then needed to avoid overwriting the original.
            if (currentHashMap.get("itemPath").toString().equals(destinationName)) {
                same_dir = true;// 表示是相同的目錄

                // because the folder is the same when copy and past , if there is one file named "Treasure Plan"
                // and i have two copies in the folder , i have to add something to avioid same name
                destinationName = destFileDir + "/copy_" + fileName;

                f = 1;
                Log.i(debug_tag, "目錄相同");
                Log.i(debug_tag, "exist= " + DomainController.isExistInCurrentList(PathUtils.filename(destinationName)));
                Log.i(debug_tag, "fileName= " + PathUtils.filename(destinationName));
                // Each pass tries the next number until the name is free. If copy_a.txt and
                // (1)copy_a.txt already exist, the result is (2)copy_a.txt and f ends at 3. f is
                // always one past the number last used.
                while (DomainController.isExistInCurrentList(PathUtils.filename(destinationName))) {
                    destinationName = destFileDir + "/(" + f + ")copy_" + fileName;
                    f++;
                }

                Log.i(debug_tag, "f= " + f);

            } else {
                while (DomainController.isExistInCurrentList(PathUtils.filename(destinationName))) {
                    destinationName = destFileDir + "/(" + f + ")" + fileName;
                    f++;
                }
            }

            // Strips the WebDAV prefix so that a subfolder destination becomes relative before
            // CYVATO_URL is prepended below.
            destinationName = destinationName.replace("/dav/webdav.php/", "");

            // The root URI has no trailing slash, so the replace above left the whole path in
            // place. The name is rebuilt from fileName instead of reusing destinationName.
            if ("/dav/webdav.php".equals(destFileDir)) {

                Log.i(debug_tag, "根目錄");
                // f == 1 means no suffix loop ran. Otherwise the suffix used was f - 1, so the
                // root-level name is rebuilt with that number to match what the loop produced.
                if (f == 1) {
                    if (same_dir) {
                        destinationName = CyvaToEnv.CYVATO_URL + "/" + "copy_" + fileName;
                    } else {
                        destinationName = CyvaToEnv.CYVATO_URL + "/" + fileName;
                    }
                } else {
                    if (same_dir) {
                        destinationName = CyvaToEnv.CYVATO_URL + "/" + "(" + (f - 1) + ")" + "copy_" + fileName;
                    } else {
                        destinationName = CyvaToEnv.CYVATO_URL + "/" + "(" + (f - 1) + ")" + fileName;
                    }
                }

            } else {
                destinationName = CyvaToEnv.CYVATO_URL + "/" + destinationName;
            }
            boolean status = DomainController.copy(sourceName, destinationName);
            Log.i(debug_tag, "執行domain copy function 結果 " + status);

        } else if (currentMode == IN_MOVE_PASTE) {
            Log.i(debug_tag, "進入移動環境");

            // Move uses the same numbering as copy but never adds a "copy_" prefix. The root case
            // below again relies on f - 1 being the suffix actually used.
            while (DomainController.isExistInCurrentList(PathUtils.filename(destinationName))) {
                destinationName = destFileDir + "/(" + f + ")" + fileName;
                f++;
            }

            destinationName = destinationName.replace("/dav/webdav.php/", "");

            if ("/dav/webdav.php".equals(destFileDir)) {

                Log.i(debug_tag, "根目錄");
                if (f == 1) {
                    destinationName = CyvaToEnv.CYVATO_URL + "/" + fileName;
                } else {
                    destinationName = CyvaToEnv.CYVATO_URL + "/" + "(" + (f - 1) + ")" + fileName;
                }


            } else {
                destinationName = CyvaToEnv.CYVATO_URL + "/" + destinationName;
            }


            Log.i(debug_tag, "目的地" + destinationName);

            boolean move_status = DomainController.move(sourceName, destinationName);
            Log.i(debug_tag, "移動狀態 = " + move_status);

            // The favourite record for the old location is removed whatever move_status reports.
            String localFileLocation = LocalManipulate.newInstance().getRootPath() + currentHashMap.get("itemFilePath").toString();
            String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
            MyFavoriteList.deleteFavorite(matchFavoriteId);
            DataBaseHelper.getInstance().deleteFavorite(matchFavoriteId);
        }

    }

    private void handleMove(final HashMap<String, Object> selectedRes) {
        domain.insertItemToTmpList(selectedRes);
        currentMode = IN_MOVE_PASTE;

        AppUtils.showToastLong(ma, R.string.ready_files_process);
        setResourceListAdapter();
    }

    /**
     * 當轉換至3G連線時要顯示容量大小時使用
     * 取得資料夾內檔案的總大小，包含子資料夾內的大小
     *
     * @param res
     */
    public long getFolderSize(HashMap<String, Object> res) {
        // Logs in again for every folder level and sums file sizes recursively. A failed login or
        // listing contributes 0, so the total can be lower than the true size.
        long size = 0;


        WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
                CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
        Boolean login_status = mani.login();
        if (login_status) {
            String folderPath = "" + res.get("itemAbsPath");
            folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
            ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
            try {

                temp_list = mani.list(folderPath,
                        CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();

            } catch (Exception e) {
                Log.w("debug_tag", "取得資料夾檔案容量失敗, " + e.getMessage());
            }

            if (temp_list.size() > 0) {
                for (HashMap<String, Object> temp_map : temp_list) {
                    // 如果是資料夾就要遞迴計算
                    Boolean type = (Boolean) temp_map.get("itemType");
                    // itemType true marks a folder. A missing value fails on unboxing.
                    if (type) {
                        size += getFolderSize(temp_map);
                    } else {
                        size += Long.parseLong(temp_map.get("itemSizeInNumber").toString());
                    }
                }
            } else {
                return size;
            }
        } else {
            return size;
        }

        return size;
    }

    /*
     *
     * 取得要傳輸的檔案大小
     * (如果是資料夾就遞迴算大小)*/
    public void transmissionAlertCheck(final ArrayList<HashMap<String, Object>> list,
                                       TYPEINTRANSMISSION type) {
        // Returns without any alert when the feature is off or the connection is not 3G. Otherwise
        // the summed size and the request are passed to the overload that decides on the alert.
        if (!CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
            return;
        }
        if (connectionIs3G()) {
            long totalSize = 0;
            //將字串轉換成long後累加
            for (HashMap<String, Object> selectedRes : list) {
                // 如果是資料夾就要遞迴計算
                Boolean ResType = (Boolean) selectedRes.get("itemType");
                if (ResType) {
                    totalSize += getFolderSize(selectedRes);
                } else {
                    totalSize += Long.parseLong(selectedRes.get("itemSizeInNumber").toString());
                }
            }
            ObjectInTransmission myObj = new ObjectInTransmission();
            myObj.list = list;
            myObj.type = type;
            transmissionAlertCheck(totalSize, myObj);
        } else {
            return;
        }
    }

    public enum TYPEINTRANSMISSION {
        MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE,
        ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE,
    }

    /**
     * Carries a pending transfer until the user answers the alert. Only list and type are filled
     * by the folder-size path above.
     */
    private class ObjectInTransmission {
        TYPEINTRANSMISSION type;
        HashMap<String, Object> selectedRes;
        ArrayList<HashMap<String, Object>> list;
        OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile;
        String uploadSourcePath;
        List<String> multi_list;
        boolean uploadOverwrite;
    }

}
