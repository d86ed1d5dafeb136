/*
 * Receives MyScrollView scroll changes with the new and old x and y offsets.
 */
package com.calviren.dc.listener;

import com.calviren.dc.widget.MyScrollView;

public interface ScrollViewListener {    
      
    public  void onScrollChanged(MyScrollView scrollView, int x, int y,int oldx, int oldy);    
   
}
