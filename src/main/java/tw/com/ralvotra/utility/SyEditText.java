/*
 * Extends EditText so that a tap on a text segment reports that segment's sentence index and flag
 * to a delegate; it also adds scroll helpers. The caller supplies the segment list and the
 * delegate. onTouchEvent records where the finger went down; on release, if it moved under 15 px,
 * it turns the point into a character offset and calls the delegate with the first segment that
 * contains it. bringPointIntoView is overridden so the widget never scrolls itself, and
 * bringPointIntoTopOfView and isPointInView handle scrolling instead.
 */
package tw.com.ralvotra.utility;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;

public class SyEditText extends EditText {

    /**
     * Segments are checked in list order, and the first one whose half-open range holds the tapped
     * offset wins.
     */
    ArrayList<SyTextSegment> mArrayOfTextSegments = null;

    ClickTextSegment mClickTextSegmentDelegate = null;

    public interface ClickTextSegment
    {
    	public void onClickTextSegment(int sentenceIndex, boolean isNosText);
    }

    public SyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public SyEditText(Context context) {
        super(context);
    }

    public void setTextSegments(ArrayList<SyTextSegment> arrayOfTextSegments)
    {
    	mArrayOfTextSegments = arrayOfTextSegments;
    }

    public void setClickTextSegmentDelegate(ClickTextSegment delegate)
    {
    	mClickTextSegmentDelegate = delegate;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN)
        {
            mTouchBeginX = (int)event.getX();
            mTouchBeginY = (int)event.getY();
        }
        else if(action == MotionEvent.ACTION_UP)
        {
            int nTouchX = (int)event.getX();
            int nTouchY = (int)event.getY();
            
            // If the finger moved 15 px or more on either axis, the up event is consumed without
            // the EditText default handling.
            if(Math.abs(nTouchX - mTouchBeginX) < mMoveAllowance && Math.abs(nTouchY - mTouchBeginY) < mMoveAllowance)
            {
                // View coordinates become layout coordinates: padding is removed and the scroll
                // offset added, so text scrolled above the top still maps correctly.
                nTouchX -= getTotalPaddingLeft();
                nTouchY -= getTotalPaddingTop();
                nTouchX += getScrollX();
                nTouchY += getScrollY();
                
                Layout layout = getLayout();
                if(layout == null)
                    return true;
                    
                int line = layout.getLineForVertical(nTouchY);
                int nOffset = layout.getOffsetForHorizontal(line, nTouchX);
                
                if(mClickTextSegmentDelegate != null && mArrayOfTextSegments != null)
                {
                	for(int nSegment = 0; nSegment < mArrayOfTextSegments.size(); ++nSegment)
                	{
                		SyTextSegment textSegment = mArrayOfTextSegments.get(nSegment);
                		
                		// The range is half-open: a segment from 10 to 20 catches offsets 10
                		// through 19.
                		if(nOffset >= textSegment.startIndex && nOffset < textSegment.endIndex)
                        {
                        	mClickTextSegmentDelegate.onClickTextSegment(textSegment.sentenceIndex, textSegment.isNosText);
                        	// A hit consumes the up event, so the superclass never sees this tap.
                        	return true;
                        }
                	}
                }
            }
            else
            {
            	return true;
            }
                
        }

        // Down events, other actions and taps outside every segment reach the EditText handling.
        return super.onTouchEvent(event);
    }
    
    /**
     * Framework requests to scroll an offset into view are ignored; the view scrolls only through
     * bringPointIntoTopOfView.
     */
    @Override
    public boolean bringPointIntoView(int offset) {
    	return true;
    	
    }
    
    public boolean bringPointIntoTopOfView(int offset) {
        boolean bRet = false;
        
    	Layout textLayout = getLayout();
    	if(textLayout != null)
    	{
    		int line = textLayout.getLineForOffset(offset);
    		int lineHeight = getLineHeight();
    		int yOffset = line * lineHeight;
    		if(yOffset < 0)
    			yOffset = 0;
    		
    		scrollTo(0, yOffset);
    		
    		bRet = true;
    	}

    	return bRet;
    }
    
    /**
     * Gives true only when the lines of both offsets are fully visible.
     */
    public boolean isPointRangeInView(int nStartPoint, int nEndPoint)
    {
    	return (isPointInView(nStartPoint) && isPointInView(nEndPoint));
    }
    
    public boolean isPointInView(int offset) 
    {
    	boolean bRet = false;
    	
        Layout textLayout = getLayout();
    	if(textLayout != null)
    	{
    		// Both the top and the bottom of the offset's line must fall in [scrollY, scrollY +
    		// height): with scrollY 100 and height 500, a line from 580 to 620 fails.
    		int line = textLayout.getLineForOffset(offset);
    		int nLineTop = textLayout.getLineTop(line);
    		int nLineBottom = textLayout.getLineBottom(line);
    		int nTextHeight = getHeight();
    		
    		int nScrollY = getScrollY();
    		
    		if(nLineTop >= nScrollY && nLineTop < nScrollY + nTextHeight && nLineBottom >= nScrollY && nLineBottom < nScrollY + nTextHeight)
    			bRet = true;
    	}

        return bRet;
    }
    
    private int mTouchBeginX;
    private int mTouchBeginY;
    /**
     * Tap tolerance in pixels per axis between the down and up positions.
     */
    private final int mMoveAllowance = 15;
}
