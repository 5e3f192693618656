package com.cyvato.school.tcpa.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

/**
 * @class description 服務類別，此類別所產生的物件可控制服務的建立以及綁定<br>
 * 其主要的功能是代收活動 (Activity) 的要求，來操作 WebDAV Service 的功能<br>
 */
public class CyvaToService extends Service {
	
	/**宣告一個和 Activity 溝通的橋樑物件*/
	private MyBinder mBinder = new MyBinder();
	private DomainController domain = null;
	
	/**
	 * @class description 內部類別，將產生的 MyBinder 會回傳給呼叫服務的 Activity<br>
	 */
	public class MyBinder extends Binder {
		
		/**
		 * 取得外部類別的 this 物件
		 * @return CyvaToService 服務物件
		 */
		public CyvaToService getService() {
			return CyvaToService.this;
		}
	}
	
	/**
	 * 當有其他 Activity 要 Bind 到服務時會執行此 callback 函式
	 * @param intent Intent 物件
	 */
	public IBinder onBind(Intent intent) {
		Log.i("U-Sync", "CyvaToService onBind");
		return mBinder;
	}
	
	/**
	 * 服務物件建立時執行的函式
	 */
	public void onCreate() {
		Log.i("U-Sync", "CyvaToService onCreate");
		super.onCreate();		
	}
	
	/**
	 * 當服務物件呼叫 startService 會執行此 callback 函式
	 * @param intent Intent 物件
	 * @param startId int 識別碼，此數字和服務啟動次數有關
	 */
	public void onStart(Intent intent, int startId) {
		Log.i("U-Sync", "CyvaToService onStart");
		super.onStart(intent, startId);
		
		try {
			Bundle data = intent.getExtras();
			if (!"".equals(data) && data != null) {
				if (data.containsKey("cmd")) {
					String cmd = data.getString("cmd");
					if ("renew_pw".equals(cmd)) {
						domain = new DomainController(CyvaToSiteInfo.URL,
								CyvaToSiteInfo.USERNAME,
								CyvaToSiteInfo.PASSWORD);
					} else if ("reset".equals(cmd)) {
						clearDomainController();
					}
				}
			}
		} catch (Exception e) {
			Log.w("U-Sync", "取得更新資料失敗, " + e.getMessage());
		}
		
		if (domain == null) {
			domain = new DomainController(CyvaToSiteInfo.URL,
					CyvaToSiteInfo.USERNAME,
					CyvaToSiteInfo.PASSWORD);
		}
	}
	
	/**
	 * 當服務即將被結束時執行此 callback 函式
	 */
	public void onDestroy() {
		Log.i("U-Sync", "CyvaToService onDestroy");
		domain = null;
		super.onDestroy();
	}
	
	/**
	 * 當有其他 Activity 要 onUnbind 到服務時會執行此 callback 函式
	 * @param intent Intent 物件
	 */
	public boolean onUnbind(Intent intent) {
		Log.i("U-Sync", "CyvaToService onUnbind");
		domain = null;
		return super.onUnbind(intent);
	}
	
	/**
	 * 清除 DomainController 服務
	 */
	public void clearDomainController() {
		domain = null;
	}
	
	/**
	 * 取得 DomainController 服務
	 * @return DomainController 服務物件
	 */
	public DomainController getDomainController() {
		return domain;
	}
	
	/** 重新登入新密碼 */
	public void reLogin() {
		domain = new DomainController(CyvaToSiteInfo.URL,
				CyvaToSiteInfo.USERNAME,
				CyvaToSiteInfo.PASSWORD);
	}
}
