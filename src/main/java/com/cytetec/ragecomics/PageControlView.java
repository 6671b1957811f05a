/*
 * Draws a row of page dots with the current page in black and lets a tap step one page left or
 * right. onDraw shrinks the dots until the row fits, centers it, and records where the current dot
 * lies in mEdge. onTouchEvent compares the tap position with that edge to choose a direction, and
 * moveLeft and moveRight keep the index in range and notify the listener. Count and current start
 * at -1, so nothing is drawn until they are set.
 */
package com.cytetec.ragecomics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class PageControlView extends View {
  public static interface CurrentPageChangedListener {
    void onCurrentPageChanged(PageControlView view, int pageIndex);
  }
  
  protected int mCount = -1;
  protected int mCurrent = -1;
  /**
   * The x of the current dot from the last draw, or -1 when none was drawn; taps then split at the
   * view's middle.
   */
  protected int mEdge = -1;
  protected CurrentPageChangedListener mOnCurrentPageChangedListener;
  protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  public PageControlView(Context context) {
    super(context);
    mPaint.setColor(Color.GRAY);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);    
    float density = getResources().getDisplayMetrics().density;
    // The height is always 40 dp whatever the spec asks for, e.g. density 2 gives 80 px.
    int height = (int)(density * 40);
    setMeasuredDimension(width, height);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(Color.WHITE);
    
    int w = getMeasuredWidth();
    int h = getMeasuredHeight();
    // With h = 80, r = 16 and the dots sit on the vertical center line at 40.
    int r = h / 5;
    int cy = h / 2;
    
    int gap = r;
    int cx;
    mEdge = -1;
    
    // Shrink the dots until they all fit in the available width
    while (true) {
      int width = r * 2 * mCount + (mCount - 1) * gap;
      cx = (w - width) / 2;
      
      if (cx >= 0 || r == 1) {
        break;
      }
      
      r--;
      gap = r / 2;
    }
            
    for (int ii = 0; ii < mCount; ii++) {
      if (ii == mCurrent) {
        int oldColor = mPaint.getColor();
        mPaint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(oldColor);
        mEdge = cx;
      }
      else {
        canvas.drawCircle(cx, cy, r, mPaint);
      }
      
      cx += r * 2 + gap;
    }
  }
  
  public int getCount() {
    return mCount;
  }
  
  public void setCount(int value) {
    mCount = value;
    invalidate();
  }

  public int getCurrent() {
    return mCurrent;
  }
  
  public void setCurrent(int value) {
    mCurrent = value;
    invalidate();
  }
  
  public CurrentPageChangedListener getOnCurrentPageChangedListener() {
    return mOnCurrentPageChangedListener;
  }
  
  public void setOnCurrentPageChangedLister(CurrentPageChangedListener listener) {
    mOnCurrentPageChangedListener = listener;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    
    // Only the press is handled here; a press left of the current dot moves left, and a press at
    // or right of it moves right.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      float x = event.getX();
      int edge;
      
      if (mEdge >= 0) {
        edge = mEdge;
      }
      else {
        edge = getMeasuredWidth() / 2;
      }
      
      if (x < edge) {
        moveLeft();
      }
      else {
        moveRight();
      }
      
      handled = true;
    }
    else {
      handled = super.onTouchEvent(event);
    }
    
    return handled;
  }

  protected void moveRight() {
    // At the last page nothing changes and the listener is not called; moveLeft does the same at
    // page 0.
    if (getCurrent() < getCount() - 1) {
      setCurrent(getCurrent() + 1);
      notifyListener();
    }
  }
  
  protected void moveLeft() {
    if (getCurrent() > 0) {
      setCurrent(getCurrent() - 1);
      notifyListener();
    }
  }
  
  private void notifyListener() {
    if (mOnCurrentPageChangedListener != null) {
      mOnCurrentPageChangedListener.onCurrentPageChanged(this, getCurrent());
    }    
  }
}
