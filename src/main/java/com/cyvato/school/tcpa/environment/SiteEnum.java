/*
 * Maps list sort orders to and from the numbers 0 to 6, and gives each server type a display name.
 * toInt and toSortType are inverses over that range.
 */
package com.cyvato.school.tcpa.environment;

public class SiteEnum {
	
	public enum ListSortType {
		BY_NAME,		// 檔名排序（預設）             ( N )
		BY_SIZE,		// 檔案大小排序             ( M )
		BY_TIME,		// 檔案時間排序             ( T )
		BY_EXTENSION,	// 用副檔名排序                 ( E )
		BY_FAVORITE,    // 最愛排序
		BY_NAME_INVERSE, // 檔名降冪排序
		BY_TIME_INVERSE; // 檔案時間降冪排序


		/**
		 * The numbers come from this switch, not ordinal(), so reordering the constants keeps the
		 * mapping; they currently equal declaration order.
		 */
		public int toInt() {
			int number = 0;

			switch (this) {
				case BY_NAME: 
					number = 0;
					break;
				case BY_SIZE: 
					number = 1;
					break;
				case BY_TIME: 
					number = 2;
					break;
				case BY_EXTENSION: 
					number = 3;
					break;
				case BY_FAVORITE: 
					number = 4;
					break;
				case BY_NAME_INVERSE:
					number = 5;
					break;
				case BY_TIME_INVERSE:
					number = 6;
					break;
			}
			return number;
		}
	}

	/**
	 * Any other number, e.g. 7 or -1, matches no case and returns the BY_NAME default.
	 */
	public static ListSortType toSortType(int sortNum) {
		ListSortType sortType = ListSortType.BY_NAME;

		switch (sortNum) {
			case 0: 
				sortType = ListSortType.BY_NAME;
				break;
			case 1: 
				sortType = ListSortType.BY_SIZE;
				break;
			case 2: 
				sortType = ListSortType.BY_TIME;
				break;
			case 3: 
				sortType = ListSortType.BY_EXTENSION;
				break;
			case 4:
				sortType = ListSortType.BY_FAVORITE;
				break;
			case 5:
				sortType = ListSortType.BY_NAME_INVERSE;
				break;
			case 6:
				sortType = ListSortType.BY_TIME_INVERSE;
				break;
		}

		return sortType;
	}
	public enum ServerType {
		CYVATO,
		USER_DEFINE,
		NONE;
		
		/**
		 * NONE yields an empty string, the same as the starting value.
		 */
		public String toTypeName() {
			String name = "";
			
			switch (this) {
			case CYVATO: name = "口袋碟"; break;
			case USER_DEFINE: name = "WebDAV Server"; break;
			case NONE: name = ""; break;
			}
			
			return name;
		}
};
}
