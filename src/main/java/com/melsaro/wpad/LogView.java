/*
 * Draws a bounded list of coloured text lines in a monospace font, one per row, and measures
 * itself tall enough for all of them so a parent ScrollView can scroll. Each change to the list
 * requests a new layout, and when the height changes the parent scrolls to the bottom so the
 * newest line shows. The parent must be a ScrollView, because it is cast to one.
 */
package com.melsaro.wpad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class LogView extends View {
	private ArrayList<LogEntry> mLog;
	private Paint mPaint;
	private Paint.FontMetrics fontMetrics;
	private int defaultColor;
	
	/**
	 * At this size push drops the oldest line before adding, so at most 512 are kept.
	 */
	public static final int LOG_MAX_LINES = 512;
	public static final int FONT_SIZE = 16;
	public static final int PADDING = 2;
	
	// Embedded class
	private class LogEntry {
		private String text;
		private int color;
		
		public LogEntry(String text, int color) {
			this.text = text;
			this.color = color;
		}
		
		public int getColor() {return color;}
		public String getText() {return text;}
	}
	
	public LogView(Context context) {
        this(context, null);
    }

    public LogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	 
    public LogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLog = new ArrayList<LogEntry>();
        mPaint = new Paint();
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(FONT_SIZE);
        mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        fontMetrics = mPaint.getFontMetrics();
        
        Resources r = getResources();
        defaultColor = r.getColor(android.R.color.primary_text_dark);
    }
    
    public void push(String message) {
    	push(message, defaultColor);
    }
    
    public void push(String message, int color) {
        if (mLog.size() == LOG_MAX_LINES) {
        	mLog.remove(0);
        	((ScrollView)getParent()).fullScroll(ScrollView.FOCUS_DOWN);
        }
    	mLog.add(new LogEntry(message, color));    	      	
    	requestLayout();    	
    }
    
    /**
     * Removes the oldest line, not the newest; on an empty log only the layout request happens.
     */
    public void pop() {
    	if (!mLog.isEmpty()) {
    		mLog.remove(0);
    	}    	
    	requestLayout();
    }
    
    public void clear() {
    	mLog.clear();
    	requestLayout();
    }

	 @Override
	 protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) { 
         // Height is the descent plus one line height (bottom minus top) per entry, rounded up,
         // plus padding above and below; e.g. line height 19, descent 4 and 3 entries give 61 + 4
         // = 65.
         setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 
        		 (int) Math.ceil(((fontMetrics.descent + 
        		 (fontMetrics.bottom - fontMetrics.top)*mLog.size()))) + PADDING * 2);
	 }
	 
	 @Override
	 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		 super.onSizeChanged(w, h, oldw, oldh);
		 ((ScrollView)getParent()).fullScroll(ScrollView.FOCUS_DOWN); 
	 }

    @Override 
    protected void onDraw(Canvas canvas) {
        // Each row advances by a full line height before drawing, so y is that row's baseline;
        // padding shifts the text right and down.
        float y = getTop();            
        for (int i = 0; i != mLog.size(); i++){
            y += fontMetrics.bottom - fontMetrics.top;
            
            LogEntry entry = mLog.get(i);
            
            // Colour value -7 is a marker, not a real colour: such lines draw red and bold. The
            // bold flag is cleared again for other lines because the same Paint is reused.
            if (entry.getColor() == -7) { // ugly hack!
	            mPaint.setColor(Color.RED);
	            mPaint.setFlags(mPaint.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            } else {
            	mPaint.setColor(entry.getColor());
	            mPaint.setFlags(mPaint.getFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
            }
            
            canvas.drawText(entry.getText(), getLeft() + PADDING, y + PADDING, mPaint);
        }  
    }  
}
