/*
 * Plain text editor whose menu items and Back key open dialogs to save, change the font size or
 * close. onCreateDialog builds each dialog for its id. The name dialog uses a view inflated once
 * in onCreate, so the typed name is read from the same field each time. Saving normalizes the name
 * with checkFileNameFormat and writes the text with CRLF line endings to the external storage
 * root. It then returns the path with RESULT_OK and finishes; discarding returns RESULT_CANCELED
 * through close().
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TextEditorView extends Activity
{
	/**
	 * External storage root; every saved file goes directly into it.
	 */
	private static final String DEFAULT_SAVE_PATH = Environment.getExternalStorageDirectory().toString();
	/**
	 * Menu ids 2, 3 and 4 are matched in onOptionsItemSelected, while the dialog ids 100–102 are a
	 * separate range passed to showDialog.
	 */
	private static final int MENU_SAVE = 2; 
	private static final int MENU_FONT_SIZE = MENU_SAVE+1; 
	private static final int MENU_CLOSE = MENU_FONT_SIZE+1; 
	private static final int DIALOG_SAVE = 100;
	private static final int DIALOG_FONT_SIZE = 101; 
	private static final int DIALOG_TEXT_FILE_NAME = 102;
	
	private EditText editor = null;
	private EditText text =null;
	private String[] size = null;
	/**
	 * Index into size that the font dialog starts checked; it is updated on each choice.
	 */
	private int selectedSizeIndex = 1;
	private LayoutInflater _inflater = null;
	private View newTextDialogView = null;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");				
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_editor);			
		this._inflater = LayoutInflater.from(this);
		// Inflated once so text keeps pointing at the field the name dialog shows.
		this.newTextDialogView = this._inflater.inflate(R.layout.new_text, null);
		this.editor = (EditText)findViewById(R.id.EditorText); 
		this.text = (EditText)this.newTextDialogView.findViewById(R.id.new_text_name);
		// Each entry must parse as a float, because the font dialog passes it to setTextSize.
		this.size = getResources().getStringArray(R.array.font_size_array);
		
		//將此activity登記到management裡
		ViewManager.register(this);		
	} 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) 
		{
			case MENU_SAVE:
				showDialog(DIALOG_TEXT_FILE_NAME);	
				break;
				
			case MENU_FONT_SIZE:
				showDialog(DIALOG_FONT_SIZE);			
				break;
				
			case MENU_CLOSE:
				showDialog(DIALOG_SAVE);
				break;
				
			default: 			    
		}	
		
		return true;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{			
		boolean result = true;
	
		// Back opens the close dialog and is consumed, so Back alone never drops the text.
		if(keyCode==KeyEvent.KEYCODE_BACK)//back鍵
		{					
			showDialog(DIALOG_SAVE);
		} 
		else
		{
		  result = super.onKeyDown(keyCode, event);    
		}
		
		return result;
	} 
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_SAVE, 0, R.string.menu_save).setIcon(android.R.drawable.ic_menu_save);
	  	menu.add(0, MENU_FONT_SIZE, 1, R.string.menu_font_size).setIcon(android.R.drawable.ic_menu_zoom);
	  	menu.add(0, MENU_CLOSE, 2, R.string.menu_close).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    
	    return true;
	}
	/**
	 * Runs when showDialog first shows an id; the Activity keeps the dialog for later calls, so
	 * the name dialog keeps its view and the last typed name.
	 */
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog = null;
	    
	    switch(id) 
	    {
	      	case DIALOG_SAVE: 
	      		dialog = new AlertDialog.Builder(TextEditorView.this)  
		      		.setIcon(android.R.drawable.ic_dialog_info)
		      		.setTitle(R.string.menu_close)				
		      		.setMessage(R.string.alert_dialog_quit_msg) 
		      		.setPositiveButton(R.string.alert_dialog_save,new DialogInterface.OnClickListener() 
		      		{
		      			public void onClick(DialogInterface dialog,int whichButton) 
		      			{
		      				showDialog(DIALOG_TEXT_FILE_NAME);
		      			}
		      		}) 
		      		.setNeutralButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() 
		      		{
		      			public void onClick(DialogInterface dialog,int whichButton) 
		      			{
		      				//DO-NOTHING
		      			}
		      		})
		      		.setNegativeButton(R.string.alert_dialog_discard,new DialogInterface.OnClickListener() 
		      		{
		      			public void onClick(DialogInterface dialog,int whichButton) 
		      			{
		      				// Closes the keyboard from whichever view has focus, then discards the
		      				// text through close().
		      				View _focused_View = getWindow().getCurrentFocus();
		                    
		      				AppUtils.closeKeyboard(TextEditorView.this, _focused_View);
						        close();			      				
		      			}			      			
		      		})
		      		.create();
	      	
	      	    break;
	      	  	
	      	case DIALOG_FONT_SIZE:
	      		dialog = new AlertDialog.Builder(TextEditorView.this)  		       
	      			.setIcon(android.R.drawable.ic_dialog_info)
	      			.setTitle(R.string.menu_font_size)
	      			.setSingleChoiceItems(this.size,this.selectedSizeIndex, 
	      			new DialogInterface.OnClickListener() 
		      		{
		      			public void onClick(DialogInterface dialog, int item) 
		      			{	
		      				selectedSizeIndex = item;
		      				editor.setTextSize(Float.valueOf(size[selectedSizeIndex]).floatValue());
		      				dialog.dismiss();
		      			}
		      		}).create();			      		
      		
	      		break;
	      	  	
	      	case DIALOG_TEXT_FILE_NAME:
	      		dialog = new AlertDialog.Builder(TextEditorView.this)
	      			.setView(this.newTextDialogView)
		      		.setPositiveButton(R.string.alert_dialog_create,new DialogInterface.OnClickListener() 
		      		{
		      			public void onClick(DialogInterface dialog, int which) 
		      			{
		      				// Saves under the normalized name; saveFile finishes the activity only
		      				// when the write succeeds.
		      				String fileName = checkFileNameFormat(text.getText().toString());
		      				
		      				saveFile(fileName);
		      				
		      				AppUtils.closeKeyboard(TextEditorView.this, text);		
		      			}
		      		})
		      		.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() 
		      		{					      			
		      			public void onClick(DialogInterface dialog,int whichButton) 
		      			{
		      				AppUtils.closeKeyboard(TextEditorView.this, text);
		      			}
		      		})
		      		.create();	
	      	
	      		break;
	      	
	      	default:
	      		dialog = null;	    
	    }
	    
	    return dialog;
	}
	
	/**
	 * An empty name becomes the resource hint, used as it is; any other name gets .txt when
	 * missing, so "notes" becomes "notes.txt" and "a.txt" is unchanged.
	 */
	private String checkFileNameFormat(String fileName)
	{
		String correctFileName = fileName;
		
		if(fileName.equals(""))
		{
			correctFileName = getResources().getString(R.string.new_text_hint);
		}
		else if(!correctFileName.endsWith(".txt"))
		{
			 correctFileName +=".txt";
		}
		
		return correctFileName;
	}
	
	private void saveFile(String fileName)
	{					
		// For "notes.txt" this gives the storage root plus "/notes.txt"; an existing file with
		// that name is overwritten.
		String filePath = DEFAULT_SAVE_PATH + "/" + fileName;
		// If the write fails, a message is shown and the editor stays open with the text.
		if (!writeFile(filePath,this.editor.getText().toString()))
		{
			Toast.makeText(this, "存檔失敗", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// On success the caller receives the full path under TEXT_FILE_PATH with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra(CyvaToEnv.TEXT_FILE_PATH,filePath);
		
		setResult(RESULT_OK,intent);
		ViewManager.unRegister(this);
		finish();		
	}

	/**
	 * Opens with append set to false, so old content is replaced; any IOException makes it return
	 * false.
	 */
	private boolean writeFile(String filePath, String content)
	{
	    File file = new File(filePath);
	    BufferedWriter bw = null;
	    
		try 
		{
		    FileWriter fw = new FileWriter(file,false);
		    bw = new BufferedWriter(fw);
		     
		    //將換行轉為\r\n後寫入
		    bw.write(content.replace("\n", "\r\n"));
		    // Closing here flushes the buffer before true is returned; the later close in finally
		    // runs on an already closed writer and does nothing.
		    bw.close();
		    return true;
		} 
		catch (IOException e) 
		{
			Log.e("U-Sync",e.getMessage());
			return false;
		}
		finally
		{
			// bw stays null when FileWriter fails to open, so there is nothing to close.
			if(bw != null)
			{
				try { bw.close(); } catch (IOException e) { Log.e("U-Sync",e.getMessage()); }
			}
		}
	  }
	   
	private void close()
	{
		// RESULT_CANCELED carries no path back to the caller.
		setResult(RESULT_CANCELED);
		
		//取消此activity在管理器的登記
		 ViewManager.unRegister(this);	
		
		finish();		
	}	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);	
	}	
}
