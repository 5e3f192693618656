/*
 * Lets the user reorder the songs of an M3U playlist and writes the new order back to the same
 * file. onCreate reads the playlist path and name from the intent extras, and load_data parses the
 * file through getSongs. getSongs fills song_list with one map per titled entry and appends each
 * title to two static lists: title_list, which the adapter shows and reorders, and
 * title_list_compare, which stays in parse order. Saving runs SaveTask, which turns the displayed
 * order into song_list indexes in sort and calls add_to_playlist, then clears the lists and
 * reopens PlayNow. Cancel returns to PlayNow without writing.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.environment.CyvaToEnv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class SortMusicView extends Activity {
	
    /**
     * Static, so it outlives a single instance until load_data or SaveTask clears it.
     */
    private static ArrayList<String> title_list=new ArrayList<String>();
    /**
     * Keeps titles in parse order; SaveTask searches it to map each displayed title back to its
     * song_list index, nulling each match as it goes.
     */
    private static ArrayList<String> title_list_compare=new ArrayList<String>();
    private EditListAdapter mSelectAdapter;
	private DragListView mShowAll; 
	/**
	 * Static, so when the intent carries no extras, the path left by an earlier instance is used.
	 */
	private static String playlist_path="";
	private static String playlist_name="";
	/**
	 * song_list indexes in the order they will be written, appended to by SaveTask; -1 marks a
	 * title that was not matched.
	 */
	private ArrayList<Integer> sort=new ArrayList<Integer>();
	private ProgressDialog waitDialog = null;
	/**
	 * One map per titled entry with the keys Title, Local_path, Length (only when no local file
	 * exists), Path and CHECKBOX; its indexes line up with title_list_compare.
	 */
	ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
	private Button saveBtn=null;
	private Button cancelBtn=null;
   
	@Override
	protected void onStart()
	{
		
		super.onStart();
		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");				
	}
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		   super.onCreate(savedInstanceState);  
		   // A custom title must be requested before setContentView, which is why this comes
		   // first.
		   requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);   
		   getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		   setContentView(R.layout.sort_music);
		   
		 //取得路徑
		   Bundle bundle = this.getIntent().getExtras();
		   if(bundle != null)				    						
		   {
				
				 playlist_path=bundle.getString("playlist_path");
				 Log.v("debug_tag","播放清單位置= "+ playlist_path);
				 playlist_name=bundle.getString("playlist_name");
				 Log.v("debug_tag","播放清單名稱= "+ playlist_name);
				
		   }
			   load_data();  //取得資料這邊會填入一份title_list
			   
			   mShowAll=(DragListView)findViewById(R.id.drag_list_view);

			   saveBtn=(Button)findViewById(R.id.saveBtn);
			   cancelBtn=(Button)findViewById(R.id.cancelBtn);
	
			   saveBtn.setOnClickListener(new View.OnClickListener(){			   
		    	    public void onClick(View v)   
			        {
		    		    save_playlist();
			        }	
			   });
			   
			   cancelBtn.setOnClickListener(new View.OnClickListener(){			   
		    	    public void onClick(View v)   
			        {
		    		  back_to_playnow();
			        }	
			   });	 	
		   
		    mSelectAdapter = new EditListAdapter(this);
		    // updateData stores this list object itself rather than a copy, so moves made in the
		    // list view change the static title_list that SaveTask reads.
		    mSelectAdapter.updateData(title_list);
			mShowAll.setAdapter(mSelectAdapter);
			
			//將此activity登記到管理器
			ViewManager.register(this);	  
    }
    /**
     * Clears both title lists before parsing so no titles from an earlier playlist remain; with an
     * empty path nothing is parsed and song_list keeps its current contents.
     */
    public void load_data()
    {
	    title_list.clear(); 	
	    title_list_compare.clear();
		if(!"".equals(playlist_path))
		{
			Log.d("debug_tag","拿到播放清單");
			song_list=getSongs();
		}
	
     }
    
	/**
	 * Reads the static playlist_path and playlist_name, so they must be set first. Entries with an
	 * empty title are skipped in all three lists, which keeps them the same length. Any exception
	 * silently ends the loop and returns the entries built so far.
	 */
	public static ArrayList<HashMap<String, Object>>  getSongs()
    {
		M3Uparser.M3UHolder mh = null;
    	ArrayList<HashMap<String, Object>>  list = new ArrayList<HashMap<String, Object>>();
    	
	    try 
        {   	    	
	    	M3Uparser mp=new M3Uparser();
	    	mh=mp.parseFile(new File(playlist_path));
	    	
	    	for(int i=0;i<mh.getSize();i++)
	    	{	    		
	    		String title = mh.getName(i);
	    		String url = mh.getUrl(i);
		    	MediaPlayer player = new MediaPlayer();  
		    	
		        	HashMap<String, Object> selectedRes = new HashMap<String, Object>();       
		        	
        		    if(!"".equals(title))
        		    {
        		    	
        		    	// The char is widened to its int code, so this finds the last newline; the
        		    	// substring also drops the character before it, so "Song\r\n" (newline at
        		    	// 5) becomes substring(0, 4) = "Song".
        		    	int index = title.lastIndexOf((byte)'\n');
        		    	if(index != -1)
        		    	{
        		    		title = title.substring(0, index -1);
        		    	}		
        		    	Log.d("debug_tag","title = "+ title);
        		    	selectedRes.put("Title", title); 

        		        // Maps the online URL onto the playlist's local folder; if that file
        		        // exists it is used as the local path, otherwise the URL is used and
        		        // Length gets the live-stream label.
        		        String scout = url.replace(CyvaToEnv.CYVATO_URL ,CyvaToEnv.ABOX_PLAYLIST+ playlist_name );
        		        File file = new File(scout);
        		        if(file.exists())
        		        {
        		        	selectedRes.put("Local_path",scout);
        		        }
        		        else
        		        {
        		        	selectedRes.put("Local_path",url);
        		        	selectedRes.put("Length","線上直播"); 
        		        }    
        		   
        		        // Path always keeps the original URL, and add_to_playlist writes Path
        		        // back, so a save never stores a local path in the file.
        		        selectedRes.put("Path",url ); 
        		          	
        		    	selectedRes.put("CHECKBOX",""); 
        		    	
        		    	list.add(selectedRes);   
        		        Log.d("debug_tag","處理後 "+title );   		    
        		        title_list.add(title);  //title_list是用來指定順序的
        		        title_list_compare.add(title);  //title_list_compare用來比較用的
        		     
        		    }	
	    	}		    			         
        }
        catch (Exception e)
        {
        }		
        return list;
    }
	
	  /**
	   * Creates an inflater but adds no items; returning true still allows the menu to be shown.
	   */
	  public boolean onCreateOptionsMenu(Menu menu)   
	    {
	    			MenuInflater menuInflater = getMenuInflater();// 設定選單啟動物件
	    			return true;
	    }
	  
	    public boolean onOptionsItemSelected(MenuItem item)//監聽  
	    {
	     
	     	switch (item.getItemId())
	     	{
	    
				case R.id.cancel:
					back_to_playnow();
			    break;
			    
				case R.id.save_playlist:	
					save_playlist();
				break;
	     	
	     	    default:break;

                }
	     	return true;
	    }
	    /**
	     * Unregisters and finishes this screen, then opens PlayNow with the same path and name so
	     * it loads the same playlist.
	     */
	    private void back_to_playnow()
	    {
	    	       
	    	 //取消管理器同此activity的登記
			 ViewManager.unRegister(this);		
			 this.finish();		 
			 Bundle bundle = new Bundle();
             bundle.putString("playlist_path", playlist_path);
             bundle.putString("playlist_name", playlist_name);
             
             Intent intent = new Intent();
             intent.putExtras(bundle);
             
			 intent.setClass(this,PlayNow.class);
			 startActivity(intent);
	    	
	    }
	    private void save_playlist()
	    {
	    	 SaveTask task= new SaveTask();
	         // Runs on the thread pool; doInBackground never reads the empty string argument.
	         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");	    	
	    }
	    
	    /**
	     * Rewrites the playlist file in the order held by sort, so SaveTask must fill sort first;
	     * it runs on SaveTask's background thread. With an empty song_list the file is left as it
	     * was.
	     */
	    private void add_to_playlist()
	    {
	       
	    	String str = "#EXTM3U\n",file_path=playlist_path;
	        String charset = "UTF-8";
	        int buffer_size = 8192;

	        FileOutputStream fos = null;
	        OutputStreamWriter outputStreamWriter = null;            
	        BufferedWriter bufferedWriter = null;    

	        try
	        {
	            if(song_list.size() > 0)
	            {
	            	
	                File f2 = new File(file_path);
	                
	                if(f2.exists())
	                {       
	                    // The old file is removed first, so opening the stream in append mode
	                    // still starts from an empty file.
	                    f2.delete();
	                }                   
	               
	                fos = new FileOutputStream(file_path, true);
	                outputStreamWriter = new OutputStreamWriter(fos, charset);
	                bufferedWriter = new BufferedWriter(outputStreamWriter,buffer_size); 
	                fos.write(str.getBytes());  //先將#EXTM3U\n存進去
	                String song="";
	            	// Each entry becomes two lines: for Title "Intro.mp3" this writes "#EXTINF:-1,
	            	// Intro" and then its Path. An index of -1 makes get throw, the catch below
	            	// logs it, and only the lines written before it remain.
	            	for(int i : sort)
	                {
	            		HashMap<String, Object> getSong =(HashMap<String, Object>)song_list.get(i);
	            		
	            		Log.d("debug_tag","寫入播放清單");					
	            		String RawData = ""; 
            			song = getSong.get("Title").toString().replace(".mp3", ""); 	
    					Log.v("debug_tag","song: "+ song);
	            		RawData += "#EXTINF:-1, " + song + "\n";                                                      
	                    RawData += getSong.get("Path") + "\n";                                                               
	                    
	                    fos.write(RawData.getBytes());
	             	}
	            	fos.close();
	            }
	            else 
	            {
	            	Toast.makeText(getApplication(),"完成" ,Toast.LENGTH_LONG).show();  	
	            }
	                     
	        }
	        catch(Exception e)
	        {
	        	Log.w("debug_tag","error :" + e.getMessage());        	
	        }          	
	    
	    	
	    }
	 
		/**
		 * Home launches the launcher directly. Back shows a notice and returns true, so Back does
		 * not leave this screen.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{			
				boolean result = true;
			
				if(keyCode==KeyEvent.KEYCODE_HOME)//home鍵
				{	 
			  	   Intent intent = new Intent();
			       intent.setAction(Intent.ACTION_MAIN);
			       intent.addCategory(Intent.CATEGORY_HOME);
			       startActivity(intent);
				}
				else if(keyCode==KeyEvent.KEYCODE_BACK)//back鍵
				{					
					Toast.makeText(getApplication(),getResources().getString(R.string.leaving_notify),Toast.LENGTH_SHORT).show();				
				} 
				else
				{
				  result = super.onKeyDown(keyCode, event);    
				}
				
				return result;
		} 
		@Override
		protected void onResume()
		{
			  super.onResume();

		}
		@Override
		public void onPause()
		{		    
			  super.onPause();    
			  // Every pause finishes this activity, so coming back means a fresh onCreate that
			  // parses the file again.
			  this.finish();
		}
		@Override
		protected void onStop()
		{
			super.onStop();
			FlurryAgent.onEndSession(this);	
		}	
		
	    /**
	     * Shows one row per title and reorders the list passed to updateData in place; getItem,
	     * insert and remove pass titles wrapped in one-element arrays.
	     */
	    class EditListAdapter extends BaseAdapter 
        {
		     private ArrayList<String> mShowTitle = new ArrayList<String>();
		     private LayoutInflater mInflater; 
		     private Context mContext;
		     
			public EditListAdapter(Context context)
			{
			   this.mContext = context;
			   mInflater = LayoutInflater.from(mContext);
			  
		    }
			public int getCount() 
			{
				return mShowTitle.size();
			}
		
			public String[] getItem(int position) 
			{
				String[] temp = {mShowTitle.get(position)};
				
				return temp;
			}
		
			public long getItemId(int position) 
			{
				return position;
			}
		
			/**
			 * Reuses a recycled row through the ViewHolder in its tag, so findViewById runs only
			 * when a row is first inflated. An empty title gets a red handle instead of the move
			 * icon.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
			    if (convertView == null) 
			    {
			       convertView = mInflater.inflate(R.layout.sort_music_item, null);
			       holder = new ViewHolder();
			       holder.move = (ImageView)convertView.findViewById(R.id.move_item);
			       holder.title = (TextView)convertView.findViewById(R.id.sort_title); 
			       convertView.setTag(holder);
			    }
			    else
			    {
				   holder = (ViewHolder)convertView.getTag();
			    }
			    
			      String itemTitle = (String)mShowTitle.get(position);
			      if(itemTitle.equals(""))
			      {
			    	  holder.move.setBackgroundColor(getResources().getColor(R.color.red));
			      }	
			      else
			      {
				   	  holder.move.setBackgroundResource(R.drawable.edit_move);
				  }

				  if(itemTitle != null) 
				  {
					  new View.OnClickListener() 
					  {	
							public void onClick(View v) 
							{	  
									
							}
					  };
					 
					  holder.title.setText(itemTitle);
				 }		  
				 return convertView;
			}
		    /**
		     * Swaps the title with the one above it, and position 0 is left alone. For
		     * ["A","B","C"], up(2) gives ["A","C","B"].
		     */
		    public void up(int position)
		    {
			    if(position!=0)
		        {
		        	String titleUpData = mShowTitle.get(position);
		        	String titleDownData = mShowTitle.get(position-1);
		        	mShowTitle.set(position, titleDownData);
		        	mShowTitle.set(position-1, titleUpData);
		        	notifyDataSetChanged();
		        }
			}
			//给定向下键使用		
		    public void down(int position)
		    {
		        // The last position is left alone, so the swap never reads past the end.
		        if(position!=mShowTitle.size()-1)
		        {
		        	String titleDownData = mShowTitle.get(position);
		        	String titleUpData = mShowTitle.get(position+1);
		        	mShowTitle.set(position, titleUpData);
		        	mShowTitle.set(position+1, titleDownData);
		        	notifyDataSetChanged();
		        }
			}			    
			public void updateData(ArrayList<String> titleData)
			{
				this.mShowTitle = titleData;
				this.notifyDataSetChanged();
			}
			
			public void remove(String[] item) 
			{
				// ArrayList.remove(Object) drops the first equal title, so with duplicate titles
				// the earliest one is removed, whatever position the caller meant.
				mShowTitle.remove(item[0]);
				notifyDataSetChanged();
			}
		
			public void insert(String[] item, int position) 
			{
				mShowTitle.add(position, item[0]);
				notifyDataSetChanged();
			}    
			
			public class ViewHolder 
			{
				ImageView move;
				TextView title;
			}
		}
	    
	    
		/**
		 * Shows a blocking progress dialog, builds sort and rewrites the file off the main thread,
		 * then clears the shared lists and returns to PlayNow.
		 */
		class SaveTask extends AsyncTask<String, String, String> 
	    {			
		
			protected void onPreExecute()
			{	
				// Indeterminate and not cancelable, so the screen stays blocked until
				// onPostExecute dismisses it.
				waitDialog = ProgressDialog.show(SortMusicView.this, "儲存中", "儲存中", true, false);
			}	
			
			protected String doInBackground(String... params) 
			{		
				int result;
				// Turns the on-screen order into song_list indexes. Each entry is taken once, so
				// duplicate titles map to their entries in turn, and a title not found gives -1.
				for(String temp:title_list)
				{
					result=title_list_compare.indexOf(temp);
					if(result != -1) title_list_compare.set(result, null);
					sort.add(result);
				}
			
				
				// Only logs the title each index resolves to. A -1 index throws and is logged
				// here, and the file is still written afterwards.
				for(int i=0;i<sort.size();i++)
				{
					try 
					{
						String temp="";
					    temp=""+song_list.get(sort.get(i)).get("Title");
						Log.w("debug_tag",sort.get(i)+" = "+temp);
						
					} catch (Exception e) 
					{
						Log.w("debug_tag","saving playlist error:" + e.getMessage());
					}
	
				}
							
				add_to_playlist();  //寫入播放清單			
				return null;
			}
		
			protected void onPostExecute(String result) 
			{
				waitDialog.dismiss();
				// sort is only ever appended to, so it must be emptied here; the static title
				// lists are cleared so a later instance starts empty.
				sort.clear();
				title_list.clear(); 
				title_list_compare.clear(); 
				back_to_playnow();
			}
	}
	
}
