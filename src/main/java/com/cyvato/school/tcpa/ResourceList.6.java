package com.cyvato.school.tcpa;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.dialog.AlertDialogFactory;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceList extends AbstractListActivity {

    public static DomainController domain;
    private static TransferController transfer = null;

    public static int IN_NORMAL = -1;
    public static int IN_COPY_PASTE = 1;
    public static int IN_MOVE_PASTE = 2;
    public static int IN_SELECTALL = 3;

    private static String debug_tag = "ResourceList";

    private ListView resourceListView = null;
    private CustomListAdapter listAdapter = null;
    private String tmpFilePath = "";
    private boolean ready = false;
    private Button file_add = null;
    private LinearLayout extra_menu_layout = null;
    private LinearLayout extra_menu_select_layout = null;
    boolean inGroupSharedTop = false;
    ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String,Object>>();
    private HashMap<String, Object> udrive = null;
    private boolean is_udrive_exist = false;
    int current_task_num = 0;

    public int currentMode = IN_NORMAL;

    public enum TYPEINTRANSMISSION {
        MONOPOLIZEDOWNLOAD,
        ASYNCDOWNLOADFILE,
        ASYNCDOWNLOADFILE_MULTI,
        ASYNCUPLOADFILE,
        ASYNCUPLOADFILE_MULTI,
        ASYNCDOWNLOADFILE_MULTI_FAVORITE
    }

    @Override
    public void afterAsyncDownloadDone(String url, String fileName) {
        // History is updated only when both the URL and the file name are known.
        if (null != url && null != fileName) {
            domain.updateFileHistory(url, fileName);
        }
    }

    @Override
    public void afterAsyncUploadDone(String fileURI, String fileName, int size, long modifyTime) {
        // An upload is recorded only when both the URI and the name are present.
        if (null != fileURI && null != fileName) {
            domain.insertFileHistory(fileURI, fileName, size, modifyTime);
        }
    }

    public void asyncUploadFile(final String filePath, boolean checkOverwrite) {
        if (filePath == null) {
            AppUtils.showToastLong(this, R.string.toast_null_path_error);
        } else {
            // While the transmission alert is on, the upload is handed to transmissionAlertCheck
            // together with its type so it can be resumed after the alert.
            if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
                transmissionAlertCheck(TYPEINTRANSMISSION.ASYNCUPLOADFILE, filePath, checkOverwrite);
            } else {
                asyncUploadFile1(filePath, checkOverwrite);
            }

        }
    }

    private void asyncUploadFile1(final String filePath, boolean checkOverwrite) {
        Log.i(debug_tag,"上傳"+filePath+" 覆寫 "+checkOverwrite);
        // The overwrite prompt appears only when a file with the same name is already in the
        // current list and checkOverwrite is true. Choosing cancel uploads nothing.
        if (domain.isExistInCurrentList(PathUtils.filename(filePath)) && checkOverwrite) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TransferController.getInstance().upload(ResourceList.this, filePath, tmpFilePath);
                }
            };

            AlertDialogFactory.createDialog(ResourceList.this, AlertDialogFactory.DialogType.OVERWRITE_ALERT, listener, null).show();
        } else {
            transfer.upload(ResourceList.this, filePath, tmpFilePath);
        }
    }

    /**
     * Upload 方法, upload the file to current URI
     *
     * @param filePath
     */
    private void asyncUploadFile(String filePath) {
        asyncUploadFile(filePath, true);
    }

    private void asyncUploadFileWithoutCheck(String filePath) {
        asyncUploadFile(filePath, false);
    }

    private void showLongPressMenu(HashMap<String, Object> selectedRes) {
        String name = selectedRes.get("itemText") + "";
        // The folder path is the absolute path with the name removed. replace removes every
        // occurrence of the name, not just the trailing one.
        String dir_path = (selectedRes.get("itemAbsPath")+"").replace(name, "");
        Log.i("here", "selectedRes keyset: " + selectedRes.keySet());
        // Items under GroupShared check read permission on a background thread before the menu
        // opens. All other items open the menu directly.
        if(dir_path.contains("/dav/webdav.php/GroupShared/")) {
            CheckReadPermission task = new CheckReadPermission();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);
        } else {
            showContextDialog(selectedRes, "-2");
        }
    }

    @Override
    public void setResourceListAdapter() {
        ArrayList<HashMap<String, Object>> temp_list = DomainController.getCurrentListItem();
        //defined owner_name array
        String [] owner_name = new String [temp_list.size()];
        String test = DomainController.getCurrentURI();
        // The WebDAV prefix is removed so the checks below compare plain share paths such as
        // "/GroupShared".
        test = test.replace("/dav/webdav.php", "").trim();
        /*
         * JSONObject Example:
         * {
         *   "permission": "3",
         *   "target": "/GroupShared/file2.png"
         * }
         * */
        //先取得資料夾權限的物件，再到下面取得資訊
        JSONArray array = new JSONArray();//宣告並預設歸零
        // Permissions are fetched only at the GroupShared top. Otherwise the array stays empty, no
        // target matches below, and permission stays "".
        if (temp_list.size() > 0 && (temp_list.get(0).get("itemPath").toString().equals("/GroupShared/") || test.equals("/GroupShared") || test.equals("/GroupShared/") )) {//<--假使 "目前所在路徑"為"/GroupShared"
            array = CM4allAPI.getInstance().getSharedFolderPermissions();//取得資料夾的權限資料
        }
        //取出列表中各物件
        for (int i = 0; i < temp_list.size(); i++) {
            HashMap<String, Object> res = temp_list.get(i);
            //檔案名稱
            String name = res.get("itemText") + "";
            //檔案路徑
            String file_path = res.get("itemPath") + "";
            // This flag is overwritten for every item. After the loop it reflects only the last
            // item visited, and that decides the avatar downloads and the row layout below.
            if (temp_list.get(i).get("itemParentPath").toString().equals("/GroupShared/") || test.equals("/GroupShared")) {//<--假如物件父路徑=="/GroupShared"
                //當前資料夾下分享資料夾
                inGroupSharedTop = true;
                String permission = "";
                try {
                    // 依序取得 資料夾列表
                    for(int s=0; s<array.length(); s++) {
                        JSONObject object = array.getJSONObject(s);
                        String path = object.getString("target") + "";
                        // 比較檔案路徑
                        if (file_path.contains(path)) {//<--假使 物件路徑 包含 資料夾路徑
                            // 取得 權限代碼
                            permission = object.getString("permission") + "";
                            permission = permission.trim();
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.w(debug_tag, "取得 JSON Object 物件失敗, " + e.getMessage());
                }

          //設定每個分享資料夾的權限
                if ("1".equals(permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_download));
                } else if ("2".equals(permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_upload));
                } else if ("3".equals(permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_all));
                } else {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_deny));
                }

                Log.i("here", "file_path: " + file_path);
                Log.i("here", "name: " + name);
                Log.i("here", "CyvaToSiteInfo.USERNAME: " + CyvaToSiteInfo.USERNAME);
                //取資料夾名稱
                String file_name = name.substring(0,name.lastIndexOf("-"));
                //從字串的尾設定往前
                file_name = file_name.substring(0,file_name.lastIndexOf("-")).trim();
                Log.i(debug_tag, "owner_name: " + file_name);
                //owner能夠得到分享他的客戶
                owner_name[i] = name.substring(name.lastIndexOf("-")+1,name.lastIndexOf("]")).trim();
                Log.i(debug_tag, "owner["+i+"]: " + owner_name[i]);
                Log.i(debug_tag,"temp_list.add");
                //最後用一個Hashmap在for迴圈結束後顯示資料
                temp_list.get(i).put("owner",""+ owner_name[i]);
                temp_list.get(i).put("ownerFileName",file_name);
                Log.i(debug_tag,"sssss");
                temp_list.get(i).put("ownerImage", CyvaToEnv.THUMB_AVATAR+owner_name[i]+"/"+owner_name[i]+".jpg");
                Log.i("here","ownerImage: "+CyvaToEnv.THUMB_AVATAR+owner_name[i]+"/"+owner_name[i]+".jpg");
                Log.i(debug_tag,"itemImage["+i+"]: "+temp_list.get(i).get("itemImage"));

            } else {
                inGroupSharedTop = false;
            }
            // Outside the paste modes, U-Drive is taken out of the list and kept in udrive so that
            // a later paste mode at the root can put it back.
            if(name.equals("U-Drive")) {
                if (currentMode != ResourceList.IN_COPY_PASTE && currentMode != ResourceList.IN_MOVE_PASTE) {
                    is_udrive_exist = true;
                    udrive = res;
                    temp_list.remove(res);
                    Log.d("debug_tag", "remove ud at " + i);
                }
            }//end of if, name.equals("U-Drive")
        }//end of for()
        //backup for group share
        backupList = temp_list;

        //avatar part
        if(inGroupSharedTop) {
            // current_task_num is only incremented here, so no more than 20 avatar tasks are ever
            // started across all calls. Each task reads "owner", which is set only for items under
            // GroupShared.
            for(int i=0; i<temp_list.size() && current_task_num < 20; i++) {
                DownloadThumbsForGroupShared task = new DownloadThumbsForGroupShared();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list.get(i).get("owner").toString(), temp_list.get(i).get("itemText")+"", i+"");
                current_task_num ++;
            }
        }
        test = DomainController.getCurrentURI();
        if("/dav/webdav.php".equals(test)) {
            if (is_udrive_exist && udrive != null) {
                // indexOf compares maps by content, so an equal map already in the list also
                // counts as present.
                int index = temp_list.indexOf(udrive);
                Log.d("debug_tag","udrive index = "+index);
                if (index == -1) {
                    // In paste modes U-Drive is re-added at the root as a possible target. The
                    // list is then re-sorted so it lands in order.
                    if ((currentMode == ResourceList.IN_COPY_PASTE || currentMode == ResourceList.IN_MOVE_PASTE)) {
                        temp_list.add(udrive);
                        FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                        SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
                        // This changes the comparator's shared sort setting, not just the setting
                        // for this sort.
                        FileInfoListComparator.setSort(sort);
                        Collections.sort(temp_list, sorter);
                    }//end second if (*)
                    else {
                        Log.v("debug_tag","IN_NORMAL, do nothing");
                    }
                }//end index check
            }//end third if
        }// end if for /dav/webdav.php
        // show avatar in groupShared
        if (inGroupSharedTop) {
            //存放列表所需的組件 並放入listItem
            listAdapter = new CustomListAdapter(ResourceList.this, //Activity
                            temp_list, //資料來源
                            R.layout.gs_file_listitem, //清單行layout xml
                            Item.FileList.ITEMSSS, //Hashmap 資料來源keys
                            new int[]{R.id.GS_ResourceTextView, R.id.GS_FileSizeTextView, R.id.GS_LastModifiedTimeTextView,
                                    R.id.GS_ResImageView, R.id.GS_SyncStateImageView, R.id.GS_OwnerNameTextView, R.id.GS_Permission} //xml layout的ID
            );
        } else {
            //存放列表所需的組件 並放入listItem
            listAdapter = new CustomListAdapter(ResourceList.this, //Activity
                            temp_list, //資料來源
                            R.layout.file_listitem, //清單行layout xml
                            Item.FileList.ITEMS, //Hashmap 資料來源keys
                            new int[]{R.id.ResourceTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView,
                                    R.id.ResImageView, R.id.SyncStateImageView} //xml layout的ID
            );
        }
        //把列表連結到 listview 的Adapter
        resourceListView.setAdapter(listAdapter);
        ready = true;
        // Only the normal mode null-checks the layouts. The other modes expect extra_menu_layout,
        // extra_menu_select_layout and file_add to be set already.
        if (currentMode == IN_NORMAL) {
            if (extra_menu_layout != null && extra_menu_layout.getVisibility() == View.VISIBLE) {
                extra_menu_layout.setVisibility(View.GONE);
            }
            if (extra_menu_select_layout != null && extra_menu_select_layout.getVisibility() == View.VISIBLE) {
                extra_menu_select_layout.setVisibility(View.GONE);
            }
        } else if (currentMode == IN_COPY_PASTE) {
            extra_menu_layout.setVisibility(View.GONE);
            extra_menu_select_layout.setVisibility(View.VISIBLE);
        } else if (currentMode == IN_MOVE_PASTE) {
            extra_menu_layout.setVisibility(View.GONE);
            extra_menu_select_layout.setVisibility(View.VISIBLE);
        } else if (currentMode == IN_SELECTALL) {
            extra_menu_layout.setVisibility(View.VISIBLE);
            String path = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
            // The add button is hidden at the GroupShared top, where nothing is added directly.
            if ("/GroupShared".equals(path))
                file_add.setVisibility(Button.INVISIBLE);
            else file_add.setVisibility(Button.VISIBLE);
            extra_menu_select_layout.setVisibility(View.GONE);
        } else {
            Log.d("debug_tag","else, "+currentMode);
        }

    }

}
