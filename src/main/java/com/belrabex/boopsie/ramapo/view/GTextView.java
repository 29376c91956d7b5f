/*
 * Draws one string on a canvas with a single Paint. The setters and setFontInfo control the
 * paint's face, size, colour and underline; setFontInfo picks among four caller-supplied typefaces
 * using style children of a ParenNode. Changing the text or size requests layout. onMeasure turns
 * the text into a line array and sizes the view from the widest line and from the line count times
 * the paint's text size. onDraw centres the text in the view's bounds.
 */
package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.belrabex.boopsie.ramapo.Graphics.DecorNode;
import com.belrabex.boopsie.ramapo.Graphics.ParenNode;

public class GTextView extends View {
	public Typeface mTypeface;
	public Typeface mTypefaceBold;
	public Typeface mTypefaceItalic;
	public Typeface mTypefaceBoldItalic;
	private String [] mLines=null;
	private String mText=null;
	private Paint mPaint=new Paint();
	private int mMaximum=Integer.MAX_VALUE;
	private int mMinimum=0;
	private int mMaxWidth=Integer.MAX_VALUE;
	private int mMinWidth=0;
	private float mTextSize=16;
	/**
	 * Density-scaled base size set in the constructor, which setFontInfo resets to and scales;
	 * setTextSize does not change it, so getTextSize can differ from the size actually painted.
	 */
	private float mTextSizeDefault;
	private int mGravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;

	public GTextView(Context context, AttributeSet attrs,
				int defStyle) {
		super(context, attrs, defStyle);
		
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Sixteen times the density, rounded by adding 0.5 before the int cast: density 1.5 gives
	    // 24.5, cast to 24, and density 1.6 gives 26.1, cast to 26.
	    mTextSize = (int) (16 * scale + 0.5f);
	    mTextSizeDefault=mTextSize;
		mPaint.setTextSize(mTextSize);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
	}

	public GTextView(Context context) {
		this(context, null);
	}
	
	public GTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}

	/**
	 * Stores the four faces that setFontInfo chooses among and makes the plain one current, so
	 * call this before setFontInfo.
	 */
	public void setTypeFaces(Typeface tf, Typeface tfBold, Typeface tfItalic, Typeface tfBoldItalic) {
		mTypeface=tf;
		mTypefaceBold=tfBold;
		mTypefaceItalic=tfItalic;
		mTypefaceBoldItalic=tfBoldItalic;
		mPaint.setTypeface(tf);
	}
	public String getText() {
		return mText;
	}
	/**
	 * Only a changed string requests a new layout pass.
	 */
	public void setText(String text) {
		
		if( mText==null || text.compareTo(mText)!=0 ) {
			mText=text;
			requestLayout();
		}
	}
	public float getTextSize() {
		return mTextSize;
	}
	/**
	 * Updates both the stored size and the paint, then requests layout because measured height
	 * comes from the paint's size.
	 */
	public void setTextSize(float sz) {
		mTextSize=sz;
		mPaint.setTextSize(mTextSize);
		requestLayout();
	}
	public void setFG(int iv) {
		mPaint.setColor(iv);
	}
	public int getFG() {
		return mPaint.getColor();
	}

	/**
	 * A "mult" child's first child is parsed as a size percent. A parse result of
	 * Integer.MAX_VALUE counts as absent and leaves 100.
	 */
	public void setFontInfo(ParenNode pnFont) {
		double _fontPercent = 100;
		
		ParenNode pnChild=DecorNode.findChildNode(pnFont, "mult");
		if( pnChild != null ) {
			pnChild=pnChild.firstChild();
			if( pnChild!=null ) {
				int fp=BPSocket.parseInt(pnChild.TID());
				if( fp != Integer.MAX_VALUE )
					_fontPercent=fp;
			}
		}
		
		// Reset to the base face, size and no underline first so repeated calls do not stack.
		mPaint.setTypeface( mTypeface );
		mPaint.setTextSize( mTextSizeDefault );
		mPaint.setUnderlineText( false );

		// Flags from "bold", "italic", "underline" and "normal" are ORed, so several children
		// combine; with none of them, or with a null node, the style is plain.
		int iFontStyle=0;
		if( pnFont != null ) {
			if( DecorNode.findChildNode(pnFont, "bold") != null ) iFontStyle |= DecorNode.FONT_MASK_STYLE_BOLD;
			if( DecorNode.findChildNode(pnFont, "italic") != null ) iFontStyle |= DecorNode.FONT_MASK_STYLE_ITALIC;
			if( DecorNode.findChildNode(pnFont, "underline") != null ) iFontStyle |= DecorNode.FONT_MASK_STYLE_UNDERLINED;
			if( DecorNode.findChildNode(pnFont, "normal") != null ) iFontStyle |= DecorNode.FONT_MASK_STYLE_PLAIN;
			if( iFontStyle == 0 )
				iFontStyle = DecorNode.FONT_MASK_STYLE_PLAIN;
		} else {
			iFontStyle = DecorNode.FONT_MASK_STYLE_PLAIN;
		}

		if( (iFontStyle & DecorNode.FONT_MASK_STYLE_BOLD) == DecorNode.FONT_MASK_STYLE_BOLD ) {
			if( _fontPercent == 100.0 && (iFontStyle &  0x1c0) == DecorNode.FONT_MASK_STYLE_BOLD ) {
				mPaint.setTypeface( mTypefaceBold );
			} else {
				// Bold face, replaced by bold-italic when italic is also flagged, plus underline
				// when flagged; the size is then scaled from the reset base, so mult 150 on a 48
				// px base gives 72.
				mPaint.setTypeface( mTypefaceBold );
				if( (iFontStyle & DecorNode.FONT_MASK_STYLE_ITALIC) == DecorNode.FONT_MASK_STYLE_ITALIC ) {
					mPaint.setTypeface( mTypefaceBoldItalic );
				} else {
					mPaint.setTypeface( mTypefaceBold );
				}
				if( (iFontStyle & DecorNode.FONT_MASK_STYLE_UNDERLINED) == DecorNode.FONT_MASK_STYLE_UNDERLINED ) {
					mPaint.setUnderlineText( true );
				}
					mPaint.setTextSize( (float)((double)mPaint.getTextSize() * _fontPercent / 100.0) );
			}
		} else {
			// At 100% with the masked bits equal to the plain flag, only the base face is set.
			// Otherwise italic picks the italic face, underline is applied and the size scales, so
			// mult 50 on 48 px gives 24.
			if( _fontPercent == 100.0 && (iFontStyle & 0x380) == DecorNode.FONT_MASK_STYLE_PLAIN ) {
				mPaint.setTypeface( mTypeface );
			} else {
				if( (iFontStyle & DecorNode.FONT_MASK_STYLE_ITALIC) == DecorNode.FONT_MASK_STYLE_ITALIC ) {
					mPaint.setTypeface( mTypefaceItalic );
				} else {
					mPaint.setTypeface( mTypeface );
				}
				if( (iFontStyle & DecorNode.FONT_MASK_STYLE_UNDERLINED) == DecorNode.FONT_MASK_STYLE_UNDERLINED ) {
					mPaint.setUnderlineText( true );
				}
				mPaint.setTextSize( (float)((double)mPaint.getTextSize() * _fontPercent / 100.0) );
			}
		}
	}

	/**
	 * Width is the spec size when EXACTLY, otherwise the widest line plus horizontal padding. The
	 * width pass builds mLines, so it must run before the height pass reads them.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height= MeasureSpec.getSize(heightMeasureSpec);

    	int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();

        int measuredWidth = 0;
        switch( widthMode ) {
        case MeasureSpec.EXACTLY:
        	measuredWidth = width;
        	makeLines(measuredWidth-paddingLeft-paddingRight);
        	break;
        case MeasureSpec.AT_MOST:
        	makeLines(width-paddingLeft-paddingRight);
        	if( mLines.length > 0 ) {
        		measuredWidth = getMaxWidthFromLines() + paddingLeft + paddingRight;
        	} else {
        		measuredWidth=getMinWidth();
        	}
        	break;
        case MeasureSpec.UNSPECIFIED:
        	makeLines(Integer.MAX_VALUE);
        	if( mLines.length > 0 ) {
        		measuredWidth = getMaxWidthFromLines() + paddingLeft + paddingRight;
        	} else {
        		measuredWidth = getMinWidth() + paddingLeft + paddingRight;
        	}
        	break;
        }

        int measuredHeight=0;
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		// One text size of height per line plus vertical padding: one line at 48 px with 8 px top
		// and bottom gives 64.
		int calculatedHeight=paddingTop+paddingBottom + (mLines.length * (int)mPaint.getTextSize());
        switch( heightMode ) {
        case MeasureSpec.EXACTLY:
        	measuredHeight=height;
        	break;
        case MeasureSpec.AT_MOST:
        	if( calculatedHeight > 0 ) {
        		// AT_MOST caps the content height at the offered size, so 64 against a limit of 50
        		// measures as 50.
        		if( calculatedHeight < height ) {
        			measuredHeight=calculatedHeight;
        		} else {
        			measuredHeight=height;
        		}
        	} else {
        		measuredHeight = getMinHeight()+paddingTop+paddingBottom;
        	}
        	break;
        case MeasureSpec.UNSPECIFIED:
        	if( calculatedHeight > 0 ) {
        		measuredHeight=calculatedHeight;
        	} else {
        		measuredHeight = getMinHeight();
        	}
        	break;
        }

        setMeasuredDimension(measuredWidth,measuredHeight);
	}
	

	/**
	 * Centres the whole string. x is half the integer gap between the view width and the text
	 * bounds' right edge, so 301 and 200 give 50. y is half the gap between the view height and
	 * the text size. Adding -ascent moves that top edge down to the baseline that drawText
	 * expects.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( mText == null )
			return;

		float fontHeight = mPaint.getTextSize();
		float yoff=0;
		int saveCount=canvas.getSaveCount();
		float x,y;
		canvas.save();
		
		yoff = -mPaint.ascent();
		
		Rect r = new Rect();
		mPaint.getTextBounds(mText, 0, mText.length(), r);
		x=0;
		if( getWidth() != r.right ) {
				x  = (getWidth()-r.right)/2;
		}
		y=0;
		if( getHeight() != fontHeight ){
			y  = (getHeight()-fontHeight)/2;
		}
		canvas.drawText(mText,x,y+yoff,mPaint);
		
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Always yields one line holding the whole text, or an empty string when the text is null or
	 * empty, so mLines[0] can be read without checks.
	 */
	private void makeLines(int maxWidth) {
		if( !TextUtils.isEmpty(mText) ) {
			mLines = new String[1];
			mLines[0] = mText;
		} else {
			mLines = new String[1];
			mLines[0] = "";
		}
	}
	
	/**
	 * Widest line as measured by the current paint, each width truncated to int; 0 when there are
	 * no lines or the first is null.
	 */
	private int getMaxWidthFromLines() {
		int maxValue=0;
		if( mLines != null && mLines.length != 0 && mLines[0] != null ) {
			maxValue = (int)mPaint.measureText(mLines[0]);
			for(int i=1; i<mLines.length; i++) {
				int lineWidth  = (int) mPaint.measureText(mLines[i]);
				if( lineWidth > maxValue ) {
					maxValue = lineWidth;
				}
			}
		}
		return maxValue;
	}
	
	/**
	 * Missing horizontal gravity becomes LEFT and missing vertical becomes TOP; a redraw is
	 * requested only when the combined value changes.
	 */
	public void setGravity(int gravity) {
	        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
	            gravity |= Gravity.LEFT;
	        }

	        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
	            gravity |= Gravity.TOP;
	        }

	        if (gravity != mGravity) {
	            invalidate();
	            mGravity = gravity;
	        }
	}

	public int getGravity() {
	        return mGravity;
	}

	/**
	 * Used by onMeasure as a fallback when content gives no height; changing it requests both
	 * layout and a redraw.
	 */
	public void setMinHeight(int minHeight) {
		mMinimum=minHeight;
		requestLayout();
		invalidate();
	}

	public int getMinHeight() {
		return mMinimum;
	}
	public void setMinWidth(int minWidth) {
		mMinWidth=minWidth;
		requestLayout();
		invalidate();
	}

	public int getMinWidth() {
		return mMinWidth;
	}

}
