/*
 * Provides the main-thread message handlers through which background work reports back to a list
 * activity, each handler turning one kind of finished task into UI calls on that activity. Worker
 * threads post to these handlers and the handling runs on the thread that built them. Download and
 * upload results arrive in the message's Bundle under the public FILE_* keys, while share, open
 * and error results carry their payload in Message.obj. The only state the handlers share is the
 * activity reference.
 */
package com.cyvato.school.tcpa;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;

import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.MediaScan;
import com.cyvato.school.tcpa.util.MimeTypeParser;
import com.cyvato.school.tcpa.util.MimeTypes;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CyvaToHandler {
	private AbstractListActivity mainWin = null;
	
	Handler firstLoadingHandler = null;
	Handler afterLoginHandler = null;
	Handler loadingHandler = null;
	public Handler downloadHandler = null;
	public Handler shareFileHandler = null;
	public Handler uploadHandler = null;
	public Handler openFileHandler = null;
	public Handler addToMyFavoriteHandler = null;
	Handler loadingBackHandler = null;
	Handler notifyErrorHandler = null;
	
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FILE_URI = "FILE_URI";
	public static final String FILE_MODIFY_TIME = "MODIFITY_TIME";
	public static final String FILE_SIZE = "FILE_SIZE";

	/**
	 * Each Handler binds to the Looper of the thread running this constructor, so that thread must
	 * have one, and every message is then handled on it.
	 */
	public CyvaToHandler(AbstractListActivity aMainWin) {
		this.mainWin = aMainWin;

		firstLoadingHandler = new FirstLoadingHandler();
		afterLoginHandler = new AfterLoginHandler();
		loadingHandler = new LoadingHandler();
		loadingBackHandler = new LoadingBackHandler();
		
		downloadHandler = new DownloadHandler();
        shareFileHandler = new ShareFileHandler();
        addToMyFavoriteHandler = new AddToMyFavoriteHandler();
		uploadHandler = new UploadHandler();
		openFileHandler = new OpenFileHandler();
		
		notifyErrorHandler = new NotifyErrorHandler();
	}
	
	
	/**
	 * The adapter is installed before the list is refreshed and before the click listener is
	 * attached, so both of those steps act on the new adapter.
	 */
	private class FirstLoadingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mainWin.dismissLoadingProgressDialog();
			mainWin.setResourceListAdapter();
			mainWin.refreshListView(ResourceList.RefreshState.Next);
			mainWin.setResourceListClickListener();
			mainWin.refreshListTitle();
		}
	}

	private class AfterLoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mainWin.showLoadingDialog();
			mainWin.createFirstLoadingListThread();
		}
	}
	
	/**
	 * Both loading handlers dismiss the progress dialog and differ only in the RefreshState they
	 * pass to the list: Next here, Back in the next handler.
	 */
	private class LoadingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mainWin.dismissLoadingProgressDialog();
			mainWin.refreshListView(ResourceList.RefreshState.Next);
		}
	}
	
	private class LoadingBackHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mainWin.dismissLoadingProgressDialog();
			mainWin.refreshListView(ResourceList.RefreshState.Back);
		}
	}

	/**
	 * Reads the name and URI from the Bundle and runs a media scan. If the file's URI equals
	 * DomainController's current URI, the visible list is only refreshed. Otherwise the activity's
	 * after-download step receives the URI and name.
	 */
	private class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
	    	Message.obtain();
	    	String fileName = message.getData().getString(CyvaToHandler.FILE_NAME);
	    	String fileURI = message.getData().getString(CyvaToHandler.FILE_URI);
	    	mainWin.getDomain();
	    	MediaScan.SDMediaScan(mainWin);
	 
	    	if ( DomainController.getCurrentURI().equals(fileURI) ) {
	    		mainWin.refreshDataSetChanged();
	    	} else {
	    		mainWin.afterAsyncDownloadDone(fileURI, fileName);
	    	}
		}
	}
	
	/**
	 * Works like the download handler but also reads the modify time and size. On a match with the
	 * current URI, the main list is refreshed. The static ResourceList.ma and Favorites.fa are
	 * also told to refresh when they are set and their share_a or share_f value is non-zero.
	 * Otherwise all four upload values go to the after-upload step.
	 */
	private class UploadHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
	    	Message.obtain();
	    	String fileName = message.getData().getString(CyvaToHandler.FILE_NAME);
	    	String fileURI = message.getData().getString(CyvaToHandler.FILE_URI);
	    	long modifyTime = message.getData().getLong(CyvaToHandler.FILE_MODIFY_TIME);
	    	int size = message.getData().getInt(CyvaToHandler.FILE_SIZE);
	    	mainWin.getDomain();
	    	
	    	if ( DomainController.getCurrentURI().equals(fileURI) ) {
	    		mainWin.refreshDataSetChanged();
	    		if ( ResourceList.ma != null && ResourceList.ma.share_a != 0 )
	    			ResourceList.ma.refreshDataSetChanged_share();
	    		/*通知favorite也去做一次動作，對裡面的清單做refresh，若沒即時顯示會無法跟遠端server同步資料*/
	    		if ( Favorites.fa != null && Favorites.fa.share_f != 0 )
	    			Favorites.fa.refresh_share();
	    		
	    	} else 
	    		mainWin.afterAsyncUploadDone(fileURI, fileName, size, modifyTime);
		}
	}
	
	private class ShareFileHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			mainWin.refreshDataSetChanged();
	    	if (message.obj != null) {
	    		this.shareFile((String)message.obj);	
	    	}
		}
		
		/**
		 * Builds an ACTION_SEND intent. Its MIME type is looked up by file name in the mimetypes
		 * XML resource, the subject is the name and the stream is the file's Uri. It is wrapped in
		 * a chooser, and if no activity can take it a long toast is shown instead of the exception
		 * escaping.
		 */
		public void shareFile(String localFilePath) {
			File file = new File(localFilePath);
			String fileId = file.getName();
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			
			MimeTypes mimetypes = null;
			try {
				MimeTypeParser mtp = new MimeTypeParser();
				XmlResourceParser in = mainWin.getResources().getXml(R.xml.mimetypes);
				mimetypes = mtp.load(in);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	   	
			
    		String mimetype = mimetypes.getMimeType(fileId);
			intent.setType(mimetype);
			   
			intent.putExtra(Intent.EXTRA_SUBJECT, fileId);
			intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));
			
			intent = Intent.createChooser(intent, mainWin.getString(R.string.context_menu_share));	
			
			try {
				mainWin.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				AppUtils.showToastLong(mainWin, R.string.activity_not_found_error);
			}
		}
	}

	private class AddToMyFavoriteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mainWin.refreshDataSetChanged();
			mainWin.addToMyFavorite();
		}
	}
	
	/**
	 * An arg1 of 1 marks success, and only then is the path in Message.obj opened through an
	 * OpenFileCommand. The list is refreshed in either case.
	 */
	private class OpenFileHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				// Success
				Command openCmd = new OpenFileCommand(mainWin, (String)msg.obj);
				openCmd.execute();
			} 
			mainWin.refreshDataSetChanged();
		}
	}

	/**
	 * Message.obj must be a String or null: a null value shows nothing, and any other type fails
	 * the cast.
	 */
	private class NotifyErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String errorMessage = (String)msg.obj;
			if (errorMessage != null)
				AppUtils.showToastLong(mainWin, errorMessage);
		}
	}
}
