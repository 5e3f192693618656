/*
 * Defines names for stored settings, each value spelled exactly like its constant; for example,
 * pref_sorting holds "pref_sorting". As compile-time constants they are inlined into the code that
 * uses them.
 */
package com.cyvato.school.tcpa.environment;

public class Pref {
	public static final String pref							= "pref";			// 高使用率pref的別名				【 建議 】
	public static final String pref_db						= "pref_db";		// db裡的pref的別名					【 建議 】
	/**
	 * Unlike the two aliases above, each name from here on is its own entry and shares no value
	 * with the others.
	 */
	public static final String pref_video_player			= "pref_video_player";
	public static final String pref_animation				= "pref_animation";
	public static final String pref_file_browser			= "pref_file_browser";
	public static final String pref_sorting					= "pref_sorting";
	public static final String pref_wifi_upload				= "pref_wifi_upload";
	public static final String pref_share_notify			= "pref_share_notify";			// <switch> 好友接受分享時是否發送通知
	public static final String pref_sizelimit				= "pref_sizelimit";			// <switch> 是否漁併攝影檔案大小上傳
	public static final String pref_photo_upload			= "pref_photo_upload";			// <switch> 首次漁併攝影上傳只需wifi或不限漁
	public static final String pref_transmission			= "pref_transmission";			// 傳輸效能
	public static final String pref_music_loop				= "pref_music_loop";			// 音樂循環播放
	public static final String pref_avatar_check_date		= "pref_avatar_check_date";		// 大頭照版本日期
	public static final String pref_avatar_path				= "pref_avatar_path";			// 大頭照路徑
	public static final String pref_avatar_version			= "pref_avatar_version";			// 大頭照版本
}
