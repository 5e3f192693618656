/*
 * Holds references shared across the portal screens: the current URL, previous and current tab
 * numbers, a WebDavManipulate, a MessageCenter, a scroll view, an OTT level and classification,
 * web and text views, several screen parts and four buttons. Each field is exposed through a plain
 * getter and setter pair with no checks or side effects. A setter stores the reference it is given
 * and updates no view. Fields stay null, or 0 for the ints, until their setter is called.
 */
package com.cyvato.school.tcpa;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvato.school.tcpa.message.MessageCenter;
import com.cyvato.school.tcpa.service.WebDavManipulate;

/**
 * Items in MProtal
 * */
public class MProtalItems {

	/** Current Url **/
	private String currentUrl;
	/** previous tab */
	private int previousTab;
	/** current tab */
	private int currentTab;
	/**WebDav manipulate*/
	private WebDavManipulate mani;
	private MessageCenter msgCenter;
	/**scrollview*/
	private ScrollView scrollView;
	/**ottLevel*/
	private int ottLevel;
	/**classfication*/
	private String classfication;
	
	private WebView webView;
	
	private TextView tvMain;
	
	
	private MPortalOTT mOtt;
	
	private OttVideoDetail ottDetail;
	
	private MPortalMain mpMain;
	
	/**
	 * Three image buttons share one declaration, and each has its own getter and setter pair.
	 */
	private ImageButton btnSetting,btnRight,btnMain;
	
	private Button btnLogin;
		
	private MProtalWebView mpWeb;
	
	private OttVideoListViewSelector ottSelector;
	
	

	public MPortalMain getMpMain() {
		return mpMain;
	}
	public void setMpMain(MPortalMain mpMain) {
		this.mpMain = mpMain;
	}
	
	public OttVideoDetail getOttDetail() {
		return ottDetail;
	}
	public void setOttDetail(OttVideoDetail ottDetail) {
		this.ottDetail = ottDetail;
	}
	
	public String getClassfication() {
		return classfication;
	}
	public void setClassfication(String classfication) {
		this.classfication = classfication;
	}
	
	public OttVideoListViewSelector getOttSelector() {
		return ottSelector;
	}
	public void setOttSelector(OttVideoListViewSelector ottSelector) {
		this.ottSelector = ottSelector;
	}
	/**
	 * A plain int that starts at 0; nothing here limits its range.
	 */
	public int getOttLevel() {
		return ottLevel;
	}
	public void setOttLevel(int ottLevel) {
		this.ottLevel = ottLevel;
	}
	
	public TextView getTvMain() {
		return tvMain;
	}
	public void setTvMain(TextView tvMain) {
		this.tvMain = tvMain;
	}
	
	public MPortalOTT getmOtt() {
		return mOtt;
	}
	public void setmOtt(MPortalOTT mOtt) {
		this.mOtt = mOtt;
	}
	
	public MProtalWebView getMpWeb() {
		return mpWeb;
	}
	public void setMpWeb(MProtalWebView mpWeb) {
		this.mpWeb = mpWeb;
	}
	
	public ScrollView getScrollView() {
		return scrollView;
	}
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}
	/**
	 * previousTab and currentTab are separate values: setting currentTab does not shift the old
	 * one into previousTab, so callers must update both.
	 */
	public int getPreviousTab() {
		return previousTab;
	}
	public void setPreviousTab(int previousTab) {
		this.previousTab = previousTab;
	}
	public int getCurrentTab() {
		return currentTab;
	}
	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}
	public MessageCenter getMsgCenter() {
		return msgCenter;
	}
	public void setMsgCenter(MessageCenter msgCenter) {
		this.msgCenter = msgCenter;
	}
	public ImageButton getBtnMain() {
		return btnMain;
	}
	public void setBtnMain(ImageButton btnMain) {
		this.btnMain = btnMain;
	}
	public Button getBtnLogin() {
		return btnLogin;
	}
	public void setBtnLogin(Button btnLogin) {
		this.btnLogin = btnLogin;
	}
	public ImageButton getBtnRight() {
		return btnRight;
	}
	public void setBtnRight(ImageButton btnRight) {
		this.btnRight = btnRight;
	}
	public String getCurrentUrl() {
		return currentUrl;
	}
	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
	public WebDavManipulate getMani() {
		return mani;
	}
	public void setMani(WebDavManipulate mani) {
		this.mani = mani;
	}
	public ImageButton getBtnSetting() {
		return btnSetting;
	}
	public void setBtnSetting(ImageButton btnSetting) {
		this.btnSetting = btnSetting;
	}
	public WebView getWebView() {
		return webView;
	}
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

}
