package com.cyvato.school.tcpa;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;
import com.cyvato.school.tcpa.text.TextEditor;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.File;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity {

  public static DomainController domain;
  private static String currentPath = "";

  /**
   * Shared by DownloadAndOpen and DownloadAndShare. Each show replaces the previous reference.
   */
  private ProgressDialog waitDialog; // 風車

  private boolean change = false;

  // listview辭轉器
  private CustomListAdapter listAdapter = null;
  // listview的基本資料
  private ArrayList<HashMap<String, Object>> file_list = null;

  class DownloadAndOpen extends AsyncTask<String, String, String> {
    String folder_path = "";

    @Override
    protected void onPreExecute() {
      // The last two arguments make the dialog indeterminate and cancelable. Cancelling it hides
      // the dialog but does not stop the task, since no cancel listener is set.
      waitDialog =
          ProgressDialog.show(
              ResourceList.this,
              getResources().getString(R.string.dialog_title),
              getResources().getString(R.string.msg_progress_loading),
              true,
              true);
    }

    @Override
    protected String doInBackground(String... arg) {
      String remote_path = arg[0];
      folder_path = arg[1];
      String fileName = arg[2];
      // Strips every occurrence of the file name, not only the trailing one. For example,
      // "/sdcard/a/b.txt" with "b.txt" gives "/sdcard/a/", the folder the download is written
      // into.
      String cache_folder = folder_path.replace(fileName, ""); // 取出檔案放所在的資料夾
      File file = new File(cache_folder);
      // 假如暫存資料夾不存在，則新建
      if (!file.exists()) {
        file.mkdirs();
      }
      WebDavManipulate mani =
          new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

      Boolean login_status = mani.login();
      if (login_status) {

        try {
          mani.download(remote_path, cache_folder, false);
        } catch (Exception e) {
          Log.w("debug_tag", "開啟下載檔案失敗, " + e.getMessage());
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(String result) {
      // Guards against the dialog having already been cancelled by the user.
      if (waitDialog != null && waitDialog.isShowing()) {
        waitDialog.dismiss();
      }

      Log.d("debug_tag", "folder_path = " + folder_path);
      // 判斷暫存區的檔案存不存在
      File file = new File(folder_path);
      // Download errors above are only logged, so this existence check decides what happens. A
      // copy left from an earlier download also passes it, so a failed login or download can still
      // open that older copy.
      if (file.exists()) {
        // Only a lower-case ".txt" suffix opens in TextEditor. Every other file, including ".TXT",
        // goes to OpenFileCommand.
        if (folder_path.endsWith(".txt")) {
          String folder = DomainController.getCurrentURI();
          Bundle bundle = new Bundle();
          bundle.putString("folder_path", folder);
          bundle.putString("file_path", folder_path);
          Intent intent = new Intent(ResourceList.this, TextEditor.class);
          intent.putExtras(bundle);
          // Set before the editor starts, with request code 991, so the result handler can tell
          // that a file was handed to the editor.
          change = true;
          ResourceList.this.startActivityForResult(intent, 991);
        } else {
          Command openCommand = new OpenFileCommand(ResourceList.this, folder_path);
          openCommand.execute();
        }
      } else {
        Log.w("debug_tag", "找不到暫存區的檔案");
      }
    }
  }

  class DownloadFavoriteEX extends AsyncTask<String, String, String> {
    ProgressDialog pd;
    ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
    boolean interrupt = false;
    int amount = 0;
    int count = 0;

    @Override
    protected void onPreExecute() {
      // Copies the pending items into this task's own list before resetMultiMode runs, so the loop
      // works on this copy.
      file_list.addAll(DomainController.getTmpListItem_fa());
      resetMultiMode();
      amount = file_list.size();
    }

    @Override
    protected String doInBackground(String... arg) {
      // This local currentPath shadows the static field of the same name. Only arg[0] is used
      // here.
      String currentPath = arg[0];
      String target_folder = arg[1];

      int size = file_list.size();
      Log.v("debug_tag", "file_list size = " + size);
      for (int i = 0; i < file_list.size(); i++) {
        final HashMap<String, Object> res = file_list.get(i);
        String fileName = res.get("itemText") + "";
        String download_path = res.get("itemAbsPath") + "";
        download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
        // Derives the local path. For example, "/docs/a/b.jpg" with currentPath "/docs/" and
        // target "/sdcard/X/" gives "/sdcard/X/a/b.jpg". The next line then gives store_folder
        // "/sdcard/X/a/".
        String temp = download_path.replace(currentPath, "");
        String store_path = target_folder + temp;
        String store_folder = store_path.replace(fileName, ""); // 取出檔案放所在的資料夾
        String temp_folder = store_folder;
        String length_txt = res.get("itemSizeInNumber") + "";
        // A missing size becomes the string "null", which parseLong rejects. This runs outside the
        // try, so the exception ends the whole loop, not just this item.
        long length = Long.parseLong(length_txt);

        String absFilePath = res.get("itemFilePath").toString();
        String davFilePath = res.get("itemPath").toString();
        // A missing value makes this unboxing throw. Like the parse above, that is outside the try
        // and ends the loop.
        long serverFileModificationDate = (Long) res.get("itemPreciseTime");
        long serverFileModificationSize = (Long) res.get("itemPreciseSize");

        Log.d("debug_tag", "download_absFilePath = " + absFilePath);
        asyncDownloadFavorite(
            absFilePath,
            davFilePath,
            serverFileModificationDate,
            serverFileModificationSize,
            store_folder);

        Boolean login_status = false;
        // Each item logs in again, and any exception here skips only this item's thumbnail.
        try {
          new File(temp_folder).mkdirs();
          new File(store_folder).mkdirs();
          WebDavManipulate mani =
              new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

          login_status = mani.login();
          if (login_status) {

            String temp_path = temp_folder + fileName;

            // thumbs
            String ext = FileUtils.getExtension(fileName).toLowerCase();
            // Only image and video types get thumbnails, and "tif" is excluded.
            if (IconParser.file_Icon(ext) == R.drawable.image || IconParser.file_Icon(ext) == R.drawable.video) {
              if (!"tif".equals(ext)) {
                // Remote thumbnail path. For example, "/a/b.jpg" becomes "/a/.thumbs/b.jpg.jpg".
                String thumb_download_path = download_path.replace(fileName, ".thumbs/" + fileName + ".jpg");
                String thumb_store_path = store_folder + ".thumbs/";
                new File(thumb_store_path).mkdirs();
                thumb_store_path = thumb_store_path + fileName + ".jpg";
                mani.download_no_msg(thumb_download_path, temp_folder, false, ResourceList.this, length);
                // The check expects the thumbnail at temp_folder + fileName + ".jpg" and then
                // moves it into store_folder/.thumbs/.
                File file = new File(temp_path + ".jpg");
                if (file.exists()) {
                  File dest = new File(thumb_store_path);
                  FileUtils.move(file, dest);
                }else {
                	Log.d("debug_tag", fileName + " 縮圖不存在");
                }
              }
              
            }
          }

        } catch (Exception e) {
          Log.w("debug_tag", "download failed, " + e.getMessage());
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      resetMultiMode();
    }
  }

  class DownloadFavoriteOLD extends AsyncTask<String, String, String> {
    ProgressDialog pd;
    ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
    boolean interrupt = false;
    int amount = 0;
    int count = 0;

    @Override
    protected void onPreExecute() {
      file_list.addAll(DomainController.getTmpListItem_fa());
      resetMultiMode();
      amount = file_list.size();
    }

    @Override
    protected String doInBackground(String... arg) {
      String currentPath = arg[0];
      String target_folder = arg[1];

      int size = file_list.size();
      Log.v("debug_tag", "file_list size = " + size);
      for (int i = 0; i < file_list.size(); i++) {
        final HashMap<String, Object> res = file_list.get(i);
        String fileName = res.get("itemText") + "";
        String download_path = res.get("itemAbsPath") + "";
        download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
        String temp = download_path.replace(currentPath, "");
        String store_path = target_folder + temp;
        String store_folder = store_path.replace(fileName, ""); // 取出檔案放所在的資料夾
        // Stages thumbnails under sdcard/tmp instead of the store tree. For example,
        // "/sdcard/CyvaToSC/a/" becomes "/sdcard/tmp/CyvaToSC/a/". A path without "sdcard/CyvaToSC"
        // is left unchanged.
        String temp_folder = store_folder.replace("sdcard/CyvaToSC", "sdcard/tmp/CyvaToSC");
        String length_txt = res.get("itemSizeInNumber") + "";
        long length = Long.parseLong(length_txt);

        String absFilePath = res.get("itemFilePath").toString();
        String davFilePath = res.get("itemPath").toString();
        long serverFileModificationDate = (Long) res.get("itemPreciseTime");
        long serverFileModificationSize = (Long) res.get("itemPreciseSize");

        Log.d("debug_tag", "absFilePath = " + absFilePath);
        asyncDownloadFavorite(
            absFilePath,
            davFilePath,
            serverFileModificationDate,
            serverFileModificationSize,
            store_folder);

        Boolean login_status = false;
        try {
          new File(temp_folder).mkdirs();
          new File(store_folder).mkdirs();
          WebDavManipulate mani =
              new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

          login_status = mani.login();
          if (login_status) {

            String temp_path = temp_folder + fileName;

            // thumbs
            String ext = FileUtils.getExtension(fileName).toLowerCase();
            if (IconParser.file_Icon(ext) == R.drawable.image || IconParser.file_Icon(ext) == R.drawable.video) {
              if (!"tif".equals(ext)) {
                String thumb_download_path = download_path.replace(fileName, ".thumbs/" + fileName + ".jpg");
                String thumb_store_path = store_folder + ".thumbs/";
                new File(thumb_store_path).mkdirs();
                thumb_store_path = thumb_store_path + fileName + ".jpg";
                mani.download_no_msg(
                    thumb_download_path, temp_folder, false, ResourceList.this, length);
                File file = new File(temp_path + ".jpg");
                if (file.exists()) {
                  File dest = new File(thumb_store_path);
                  FileUtils.move(file, dest);
                }else {
                  	Log.d("debug_tag", fileName + " 縮圖不存在");
                  }
              }
            }
          }

        } catch (Exception e) {
          Log.w("debug_tag", "download failed, " + e.getMessage());
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      resetMultiMode();
    }
  }

  class DownloadAndShare extends AsyncTask<String, String, String> {
    String folder_path = "";

    @Override
    protected void onPreExecute() {
      // Same dialog set-up as DownloadAndOpen, with the same cancel behaviour.
      waitDialog =
          ProgressDialog.show(
              ResourceList.this,
              getResources().getString(R.string.dialog_title),
              getResources().getString(R.string.msg_progress_loading),
              true,
              true);
    }

    @Override
    protected String doInBackground(String... arg) {
      String remote_path = arg[0];
      folder_path = arg[1];
      String fileName = arg[2];
      String cache_folder = folder_path.replace(fileName, ""); // 取出檔案放所在的資料夾
      File file = new File(cache_folder);
      // 假如暫存資料夾不存在，則新建
      if (!file.exists()) {
        file.mkdirs();
      }
      WebDavManipulate mani =
          new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

      Boolean login_status = mani.login();
      if (login_status) {

        try {
          mani.download(remote_path, cache_folder, false);
        } catch (Exception e) {
          Log.w("debug_tag", "分享下載檔案失敗, " + e.getMessage());
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(String result) {
      if (waitDialog != null && waitDialog.isShowing()) {
        waitDialog.dismiss();
      }
      // 判斷暫存區的檔案存不存在
      File file = new File(folder_path);
      if (file.exists()) {
        // Reached when the cache file exists, including one left from an earlier download.
        shareFile(folder_path);
      } else {
        Log.w("debug_tag", "找不到暫存區的檔案");
      }
    }
  }

  class DownloadThumbs extends AsyncTask<String, String, String> {
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... arg) {
      // Sent before the folder is listed, for every path.
      CM4allAPI.getInstance().ThumbRequest(SystemAPI.getInstance().getUserId(), arg[0]);
      String target = arg[0];
      // The WebDAV prefix is added only when it is missing, so a path that already has it is not
      // prefixed twice.
      if (target.lastIndexOf("/dav/webdav.php") == -1) {
        target = "/dav/webdav.php" + target;
      }
      // "%20" is turned back into a space only for this listing call.
      list = domain.getList(target.replace("%20", " "));

      String path = arg[0];
      Log.i("hey", "path: " + path);

      WebDavManipulate mani =
          new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
      boolean result = mani.login();

      if (result && list != null) {
        if (path.lastIndexOf("/dav/webdav.php/") == -1) {
          path = "/dav/webdav.php/" + path;
          Log.i("hey", "path: " + path);
        }

        for (HashMap<String, Object> res : list) {
          String name = res.get("itemText").toString();
          String ext = FileUtils.getExtension(name);
          ext = ext.toLowerCase();
         // 判斷是不是影像檔
        if (IconParser.file_Icon(ext) == R.drawable.image || IconParser.file_Icon(ext) == R.drawable.video) {
        	if (!"tif".equals(ext)) {
        		// 取出服務器的檔案路徑, 包含檔案名稱 (目錄+檔名)
        		String file_path = CyvaToEnv.CYVATO_URL + (res.get("itemPath").toString().replace("/dav/webdav.php", ""));
        		Log.i("hey", "file_path: " + file_path);
        		String temp = file_path.replace(name, ""); // 為求方便先取出原本檔名
        		Log.i("hey", "temp: " + temp);
        		// Maps the server folder onto the local thumbnail folder. For example, CYVATO_URL +
        		// "/a/" becomes THUMB_LOCATION_NO_SLASH + "/a/".
        		temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
        		Log.i("hey", "temp: " + temp);
        		File file = new File(temp);
        		if (!file.exists()) { // 暫存資料夾不存在
        			file.mkdirs(); // 新增資料夾
        		}
        		String extra_ext = ".jpg";
        		file_path = file_path + extra_ext;
        		Log.i("hey", "file_path: " + file_path);
        		// 比較本機縮圖與伺服器上檔案的時間
        		File file1 = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
        		// lastModified() is 0 for a missing thumbnail, so local_time becomes the epoch and
        		// a missing thumbnail is always downloaded.
        		Date local_time = new Date(file1.lastModified());
        		// Server times have only minute precision, so a thumbnail saved within the same
        		// minute as the server change is not treated as newer.
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        		String test = res.get("itemTime") + "";
        		// If itemTime cannot be parsed, remote_time stays at the current time, so the
        		// thumbnail is fetched again unless its file time lies in the future.
        		Date remote_time = new Date();
        		try {
        			remote_time = sdf.parse(test);
        		} catch (ParseException e) {
        			Log.w("debug_tag", "remote time parse failed.");
        		}
        		if (!local_time.after(remote_time)) { // 假如縮圖時間比伺服器檔案時間舊，就更新縮圖
        			try {
        				Log.v("debug_tag", "下載 " + name);
        				// Replaces every occurrence of the name, turning ".../a/b.jpg.jpg" into
        				// ".../a/.thumbs/b.jpg.jpg".
        				file_path = file_path.replace(name, ".thumbs/" + name);
        				Log.i("hey", "file_path: " + file_path);
        				// The destination is built from the raw arg[0], not from the prefixed or
        				// "%20"-decoded path.
        				mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0],
        						false);
        			} catch (CyvaToFileNotFoundException e) {
        				Log.w("debug_tag", "download thumbs error1 : " + e.getMessage());
        			} catch (SocketException e) {
        				Log.w("debug_tag", "download thumbs error2 : " + e.getMessage());
        			} catch (ErrorURLException e) {
        				Log.w("debug_tag", "download thumbs error3 : " + e.getMessage());
        			} catch (CyvaToIOException e) {
        				Log.w("debug_tag", "download thumbs error4 : " + e.getMessage());
        			}
        		}
        	}
        }
        }
      } else {
        Log.w("debug_tag", "download thumbs, failed at login manipulate...");
      }

      return null;
    }

    @Override
    public void onPostExecute(String result) {
      // Any exception, including one from a listAdapter that is still null, is only logged.
      try {
        Log.v("debug_tag", "refresh notify");
        listAdapter.notifyDataSetChanged();
      } catch (Exception e) {
        Log.w("debug_tag", "listview update failed, " + e.getMessage());
      }
    }
  }

}
