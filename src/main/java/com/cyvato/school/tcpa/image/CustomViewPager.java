/*
 * A ViewPager whose swiping can be turned off: while paging is disabled, touch handling and
 * interception both return false, so swipes neither change pages nor are taken from child views.
 */
package com.cyvato.school.tcpa.image;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

  /**
   * Starts true, so the pager swipes normally until setPagingEnabled(false) is called.
   */
  private boolean isPagingEnabled = true;

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if(isPagingEnabled){
      return isPagingEnabled && super.onTouchEvent(ev);  
    }else{
      return false;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Declining interception when disabled leaves gestures to child views instead of the pager
    // claiming them.
    if(isPagingEnabled){
      return super.onInterceptTouchEvent(ev);  
    }else{
      return false;
    }
    
    
  }
  
  public void setPagingEnabled(boolean b) {
    this.isPagingEnabled = b;
  }

  public boolean IsScrollable()
  {
    return isPagingEnabled;
  }
  
}
