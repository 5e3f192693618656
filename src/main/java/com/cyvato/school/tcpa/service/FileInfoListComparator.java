/*
 * Orders the maps built by FileInfo.toMap so that directories always precede files, then by a key
 * chosen by the subclass. The active comparator and its ListSortType are static, shared by every
 * caller, and replaced by setSort. compare asks compareByOther first. A result of 0 means a tie,
 * which falls through to a name comparison in adv_compare. A result of -2 means inverse name
 * order, which calls adv_compare with the two arguments swapped.
 */
package com.cyvato.school.tcpa.service;

import android.util.Log;

import com.cyvato.school.tcpa.environment.SiteEnum.ListSortType;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public abstract class FileInfoListComparator implements Comparator<HashMap<String, Object>>,Serializable {

	private static final long serialVersionUID = -6665833207287192054L;
	/**
	 * This static field is shared by all callers. Changing the sort in one place changes it for
	 * everyone, and it has no synchronization.
	 */
	private static FileInfoListComparator comparator = new SortByName();
	private static ListSortType currentType = ListSortType.BY_NAME;
	
	public static FileInfoListComparator getComparator() {return comparator;}
	
	public static void setComparator(FileInfoListComparator c) {comparator = c;}
	
	public static ListSortType getType() {return currentType;}
	
	/**
	 * An enum value with no case here leaves both the comparator and currentType unchanged.
	 */
	public static void setSort(ListSortType sortType) {
		switch(sortType){
		case BY_NAME:
			setComparator(new SortByName());
			currentType = sortType;
			break;
		
		case BY_NAME_INVERSE:
			setComparator(new SortByNameInverse());
			currentType = sortType;
			break;
			
		case BY_SIZE:
			setComparator(new SortBySize());
			currentType = sortType;
			break;
			
		case BY_TIME:			
			 setComparator(new SortByTime());
			currentType = sortType;		
			break;
			
		case BY_TIME_INVERSE:	
			setComparator(new SortByTimeInverse());
			currentType = sortType;		
			break;
			
		case BY_EXTENSION:
			setComparator(new SortByExtension());
			currentType = sortType;
			break;
			
		case BY_FAVORITE:
			// BY_FAVORITE sorts by the itemText string. The itemFavorite key is never read.
			setComparator(new SortByDisplayName());
			currentType = sortType;			
			break;
		}
	}

	public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
		int compareResult = -1;
		// Each map must carry itemType as a Boolean. If the key is missing, unboxing it throws a
		// NullPointerException.
		boolean isDir1 = (Boolean)object1.get("itemType");
		boolean isDir2 = (Boolean)object2.get("itemType");
		if (isDir1 == true && isDir2 == false) {
			compareResult = -1;
		} else if (isDir1 == false && isDir2 == true) {
			compareResult = 1;
			
		} else {
			compareResult = compareByOther(object1, object2);
			
			// Subclasses must keep results within -1, 0 and 1, because -2 is the inverse-name
			// signal. For example, with SortByTime, two files that both have itemPreciseTime 5000
			// get 0 here and are then ordered by name.
			if (compareResult == 0) { //Same name;
				compareResult = adv_compare(object1, object2);
			}
			
			else if (compareResult == -2) //Inverse name;
				compareResult = adv_compare(object2, object1);
		}	
		return compareResult;	
	}
	
	private int adv_compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
		
		int compareResult = 0;
		
		// A missing itemText becomes the string null here instead of throwing.
		String chs1 = "" + object1.get("itemText");
		String chs2 = "" + object2.get("itemText");
		
		try {
			// An empty name throws StringIndexOutOfBoundsException at this line, and the catch
			// below falls back to a plain compareTo.
			int order1 = chs1.charAt(0);
			int order2 = chs2.charAt(0);
			
			//CJK unified ideographs, from U+4E00 up to (not including) U+9EAF
			if ((order1 >= 19968 && order1 < 40623) && (order2 >= 19968 && order2 < 40623)) { 
				// The zh-TW Collator is used only when both names start inside the range. Mixed
				// pairs use compareTo on UTF-16 code units, so a name starting with a (97) sorts
				// before any name starting with an ideograph.
				Locale locale = new Locale("zh", "TW", "");    // 按中文筆畫排列
				Collator c = Collator.getInstance(locale);
				compareResult = c.compare(chs1, chs2);
				
			} else {
				String chs1s = String.valueOf(object1.get("itemText"));
				String chs2s = String.valueOf(object2.get("itemText"));
				compareResult = chs1s.compareTo(chs2s);
			}
					
		} catch (Exception e) {
			// The fallback is the same ordinal comparison as the non-CJK branch.
			Log.w("debug_tag", "排序異常, " + e.getMessage());
			String chs1s = String.valueOf(object1.get("itemText"));
			String chs2s = String.valueOf(object2.get("itemText"));
			compareResult = chs1s.compareTo(chs2s);
		}
		
		return compareResult;		
	}
		
	abstract int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2);
	
	public static class SortByName extends FileInfoListComparator {	
		private static final long serialVersionUID = 7035887314695169982L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			return 0; // 0 means we leave it to adv_compare;
		}
		
	}

	public static class SortByNameInverse extends FileInfoListComparator {	
		
		private static final long serialVersionUID = 7035887314695169983L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			// For example, compare on b and a calls adv_compare(a, b), which returns -1, so b is
			// placed first.
			return -2; // -2 means we leave it to adv_compare and get a compareInverse;
		}
		
	}
	
	public static class SortByExtension extends FileInfoListComparator {

		private static final long serialVersionUID = 6848647075666641232L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {		
			String fileExt1 = FileUtils.getExtension(String.valueOf(object1.get("itemText")));
			String fileExt2 = FileUtils.getExtension(String.valueOf(object2.get("itemText")));
			// signum maps any larger difference, such as -2, into -1..1, so it cannot be mistaken
			// for the inverse-name signal. Equal extensions give 0 and then sort by name.
			return Integer.signum(fileExt1.compareToIgnoreCase(fileExt2));
		}		
	}
	
	public static class SortByTime extends FileInfoListComparator {
		
		private static final long serialVersionUID = 6987097066712541256L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			long time1 = (Long)object1.get("itemPreciseTime");
			long time2 = (Long)object2.get("itemPreciseTime");
			// Older entries come first, and ties are broken by name.
			return Long.valueOf(time1).compareTo(time2);
		}
		
	}
	
	public static class SortByTimeInverse extends FileInfoListComparator {
		
		private static final long serialVersionUID = 6987097066712541257L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			long time1 = (Long)object1.get("itemPreciseTime");
			long time2 = (Long)object2.get("itemPreciseTime");
			// The arguments are swapped, so the newest entries come first.
			return Long.valueOf(time2).compareTo(time1);
		}
		
	}
	
	public static class SortByDisplayName extends FileInfoListComparator {
		private static final long serialVersionUID = -6432128578687980590L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {		
			String displayName1 = String.valueOf(object1.get("itemText"));
			String displayName2 = String.valueOf(object2.get("itemText"));
			return Integer.signum(displayName1.compareTo(displayName2));
		}	
	}

	public static class SortBySize extends FileInfoListComparator {

		private static final long serialVersionUID = 6733869751450682031L;

		@Override
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			// Directories carry size 0, but they never reach this comparison against files because
			// the directory-first check runs earlier.
			long size1 = (Long)object1.get("itemPreciseSize");
			long size2 = (Long)object2.get("itemPreciseSize");
			return Long.valueOf(size1).compareTo(size2);
		}
		
	}
	
}
