/*
 * Lets the user crop the image named by the launching intent's data URI, then saves the crop as a
 * 400x400 JPEG at a fixed external-storage path and returns that path to the caller. onCreate
 * loads the bitmap into the CropImageView. The crop button starts CropAndSave, which crops and
 * writes on a pool thread. Back on the UI thread, it dismisses the progress dialog and calls
 * back() to set the result and finish. onPause and onResume share the change and stillInThisPage
 * flags with MPortalMain's static device-lock flags, so the SecurityNo screen opens on return.
 */
package com.cyvato.school.tcpa.avatar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;

import java.io.File;
import java.io.FileOutputStream;

public class CropperActivity extends Activity {
	Button cropBtn;
	CropImageView civ;
	Bitmap sourceImage,croppedImage;
	Uri source;
	ProgressDialog waitDialog;
	private boolean stillInThisPage = false;
	private boolean change = false;
	static final int DEFAULT_ASPECT_RATIO = 10;
	static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	static final String TEMP_FILENAME = ".avatar.jpg";
	static final String TEMP_LOCATION = Environment.getExternalStorageDirectory()+"/"+TEMP_FILENAME;
	int mAspectRatioX = DEFAULT_ASPECT_RATIO;
	int mAspectRatioY = DEFAULT_ASPECT_RATIO;
	static final int ROTATE_NINETY_DEGREES = 90;
	String tag = "CropperActivity";
	
	private android.view.View.OnClickListener cropBtnClick = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    crop();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.cropper_activity);
        findview();
        setlistener();
        // If the intent has no data or the bitmap can't be read, only a warning is logged and the
        // view stays empty; init() still runs.
        try{
        	Intent intent = getIntent();
    		source = intent.getData();
            sourceImage = MediaStore.Images.Media.getBitmap(getContentResolver(), source);
            civ.setImageBitmap(sourceImage);
        }
        catch(Exception e){
        	Log.w(tag,"get bundle failed, "+e.getMessage());
        }
        init();
	}
	/* **********************************************************
	 * Require the device pass again after leaving this page.
	 * ********************************************************** */
	@Override
	protected void onPause() {
		super.onPause();
		// change is true when onResume has just opened the lock screen, so this pause comes from
		// that launch; clearing stillInThisPage stops the lock screen from opening again on the
		// way back.
		if(change)
			stillInThisPage = false;
		else{
			// Any other pause clears the pass flag and marks that the user left from this page, so
			// the next onResume asks for the device pass again.
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Example: with a device lock set, leaving this page sets checkDevicePass false and
		// stillInThisPage true, so on return this branch opens SecurityNo. It also sets change, so
		// the pause that launch causes is not taken as leaving.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage){
			change = true;
			Intent intent = new Intent(this, SecurityNo.class);
			startActivity(intent);
		}
		else
			change = false;
	}
	
	private void findview(){
		cropBtn = (Button) findViewById(R.id.cropBtn);
		civ = (CropImageView) findViewById(R.id.CropImageView);
	}
	
	private void setlistener(){
		cropBtn.setOnClickListener(cropBtnClick);
	}
	
	private void init(){
		civ.setFixedAspectRatio(true);
    	civ.setGuidelines(0);
	}
	
	private void crop(){
		CropAndSave task = new CropAndSave();
	    // Uses the thread pool executor rather than the default serial one; doInBackground ignores
	    // the empty string argument.
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private void back(boolean result){
		Intent intent = new Intent();
		if(result){
			// Only a successful save sets RESULT_OK with the file URI; on failure finish() runs
			// without setResult, leaving the caller the platform's default cancelled result.
			intent.setData(Uri.parse("file://"+TEMP_LOCATION));
			setResult(RESULT_OK, intent);
			finish();
		}
		else
			finish();
	}
	
	class CropAndSave extends AsyncTask<String,String,String>{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(CropperActivity.this,"","裁切中...");
		}

		@Override
		protected String doInBackground(String... arg){
	        File file = new File(TEMP_LOCATION);
	        FileOutputStream out = null;
	        try{
	            // The crop is taken on the worker thread and kept in the activity field
	            // croppedImage.
	            croppedImage = civ.getCroppedImage();
	            out = new FileOutputStream(file);
	            // scale
	            Bitmap scale = scaling(croppedImage, 400, 400);
	            scale.compress(Bitmap.CompressFormat.JPEG, 90, out);
	            out.flush();
	            // onPostExecute treats any non-null result, even this empty one, as success; any
	            // exception falls through to the null return below.
	            return "";
	        }
	        catch(Exception e){
	        	Log.w(tag,"bitmap output failed, "+e.getMessage());
	        }
	        finally{
	        	if(out!=null){
	        		try{
	        			out.close();
	        		}
	        		catch(Exception e){
	        			Log.w(tag,"close failed, "+e.getMessage());
	        		}
	        	}
	        }
			return null;
		}
		
		@Override
	    public void onPostExecute(String result) {
		    if(waitDialog!=null&&waitDialog.isShowing()){
		    	waitDialog.dismiss();
		    }
		    back(result != null);
	    }
	}
	
	/**
	 * Draws bm onto a new transparent newWidth x newHeight bitmap, scaled by the width ratio alone
	 * and centred vertically. Example: an 800x600 crop gives scale 0.5 and yTranslation
	 * (400-300)/2 = 50, so the image fills rows 50 to 350.
	 */
	private Bitmap scaling(Bitmap bm, int newWidth, int newHeight){
		Bitmap background = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
	    float originalWidth = bm.getWidth(), originalHeight = bm.getHeight();
	    Canvas canvas = new Canvas(background);
	    float scale = newWidth / originalWidth;
	    float xTranslation = 0.0f, yTranslation = (newHeight - originalHeight * scale) / 2.0f;
	    Matrix transformation = new Matrix();
	    transformation.postTranslate(xTranslation, yTranslation);
	    // preScale puts the scale before the translation already set, so the offset stays in
	    // output pixels and is not scaled again.
	    transformation.preScale(scale, scale);
	    Paint paint = new Paint();
	    paint.setFilterBitmap(true);
	    canvas.drawBitmap(bm, transformation, paint);
	    return background;
	}
}
