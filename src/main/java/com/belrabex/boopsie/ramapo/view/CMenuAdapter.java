package com.belrabex.boopsie.ramapo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrabex.boopsie.ramapo.BoopsieApplication;
import com.belrabex.boopsie.ramapo.Graphics.BGraphics;
import com.belrabex.boopsie.ramapo.Graphics.BImageSpec;
import com.belrabex.boopsie.ramapo.Graphics.DecorBackground;
import com.belrabex.boopsie.ramapo.Graphics.DecorBackgroundCell;
import com.belrabex.boopsie.ramapo.Graphics.DecorNode;
import com.belrabex.boopsie.ramapo.Graphics.ParenNode;
import com.belrabex.boopsie.ramapo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

public class CMenuAdapter extends BaseAdapter implements AsyncImageDelegate, ImageCacheDelegate, AsyncPostImageDelegate
{
	private static String C_LOADING 			= "Loading...";
	
	private static String C_DATA_LIST 			= "LIST";
	private static String C_ROW_HINTS 			= "RowHints";
	private static String C_BACKBUTTON_TEXT 	= "BackButtonText";
	private static String C_TITLE_TEXT 			= "TitleText";
	private static String C_FIND_SPECIFIED 		= "FindSpec";
	private static String C_DECOR_NODE_ITEM 	= "DecorNodeItem";
	private static String C_DECOR_NODE_SCREEN 	= "DecorNodeScreen";
	private static String C_DECOR_NODE_SEPARATOR = "DecorNodeSeparator";
	private static String C_DECOR_NODE_MISCELLANEOUS = "DecorNodeMiscellaneous";

	public static final int IX_KEYPHRASE = 0;
	public static final int IX_URL = 1;
	public static final int IX_LATLON = 2;
	public static final int IX_TEL = 3;

	public static final int DYNMENU_TEXTBOX = 0;
	public static final int DYNMENU_CMENU = 2;

	static final int FLIPPER_SEARCH = 0;
	static final int FLIPPER_XPARENT = 3;

	private static final int C_SCROLLBAR_WIDTH = 6;

	//Generic PostImage reply handling
	private CRC32 mPostChecksum;
	private int mPostImageFails;
	
	private static final int MSG_SETLISTDATA = 1;
	private static final int MSG_REPAINT = 2;
	private static final int MSG_THREAD_INVALIDATE_SEPARATOR = 3;
	private static final int MSG_THREAD_INVALIDATE_TABLE = 4;
	private static final int MSG_THREAD_INVALIDATE_DECORS = 5;
	
	private int [] m_arLines;
	private int [] m_arLinesOffset = null;
	
	static final int TOP_SUB_OFFSET = 1;
	private int [] m_arSubLines;
	private int [] m_arSubLineWidths;
	private int [] m_arMarginsTop;
	private int [] m_arMarginsBottom;
	private int [] m_arVAlign;
	
	private int m_arRowHintsTotalColumns;
	
	private double [] m_arRowWidthMultiplier;
	
	private ArrayList<ArrayList<TextRow>> m_arTextRows;
	private ArrayList<ArrayList<ImageRow>> m_arImageRows;
	
	private Hashtable<String, String> m_ubman;
	
	private MofiHandler midlet;
	
	private DecorNode m_decorNodeItem;
	private DecorNode m_decorNodeMisc;
	private DecorNode m_decorNodeScreen;
	private DecorNode m_decorNodeSeparator;
	
	private Vector<String> m_fetchImages;
	
	private int menuGuard=0;
	private Vector<AsyncImage> images = null;
	public HttpPostThread imagePostLoader = null;
	private AsyncPostImage asyncPostImage = null;
	
	private boolean m_loadedImages = false;
	Vector <AsyncImage> m_homeCache = null, m_otherCache = null;
	
	///////////////////////////////////////////////////////////////
	private final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// On receipt of message...
	    	if (msg.what == MSG_SETLISTDATA) {
	    		// Parse message objects,
				Bundle b = msg.getData();
				SetListData(b.getString(C_DATA_LIST), b.getString(C_ROW_HINTS), 
							b.getString(C_BACKBUTTON_TEXT), b.getString(C_TITLE_TEXT), b.getBoolean(C_FIND_SPECIFIED),
							b.getString(C_DECOR_NODE_ITEM), b.getString(C_DECOR_NODE_SCREEN), b.getString(C_DECOR_NODE_MISCELLANEOUS),
							b.getString(C_DECOR_NODE_SEPARATOR));
			} else if (msg.what == MSG_REPAINT) {	    	
				int nChildren = midlet._cMenu.getChildCount();
				for (int i = 0; i < nChildren; i++) {
					View v = midlet._cMenu.getChildAt(i);
					Rect r1 = new Rect(0, 0, v.getWidth(), v.getHeight());
					if (midlet._cMenu.getChildVisibleRect(v, r1, null)) {
						v.invalidate();
					}
				}		
			} else if (msg.what == MSG_THREAD_INVALIDATE_SEPARATOR) {
				threadInvalidateSeparator();
			} else if (msg.what == MSG_THREAD_INVALIDATE_TABLE) {
				threadInvalidateTable();
			} else if (msg.what == MSG_THREAD_INVALIDATE_DECORS) {
				threadInvalidateDecors();
			}
	    }
	};
	///////////////////////////////////////////////////////////////
	
	public String getBatchService()	{ return midlet.murl_ServiceBatch; }

	public void asyncPostFinished(boolean bStatus) 
	{
		if (bStatus && m_fetchImages.size() > 0) {
			StringBuffer sb = new StringBuffer();
			
			// Now process the request
			sb.append("img=");
			for (int i=0; i<m_fetchImages.size(); ++i) {
				sb.append(BBUtils.UrlEncode(m_fetchImages.elementAt(i)));
				sb.append("%0D%0A");
			}

			asyncPostImage = null;
			if (sb.length() > "img=".length()) {
				String spdata = sb.toString();
				CRC32 myCRC = new CRC32();
				myCRC.update(spdata.getBytes());
				long myv = myCRC.getValue();
				long lastv = mPostChecksum.getValue();
				if (myv == lastv) {
					mPostImageFails++;
				}
				if (myv != lastv || mPostImageFails < 2) {
					mPostChecksum = myCRC;
					asyncPostImage = new AsyncPostImage(getBatchService(), spdata, this);
					asyncPostImage.downloadImages(imagePostLoader);
				}
			}
		}
	}
	
	private double getRowWidthMultiplier(RowHints _rowHint, int _ixRow, int _maxWidth)
	{
		double rowWidthTotal = 0.0;
		int fixedWidthTotal = 0;
		int i;
		for (i=0; i<_rowHint.columns.length; ++i) {
			ColumnHints col = _rowHint.columns[i];
			DecorNode decorNode = col.dNode;
			boolean bHoldWidth = false;
			int myPotentialFixedWidth = 0;
			if (decorNode != null) {
				if (decorNode.nodeHasTag("layout", "nocompress") != null) {
					bHoldWidth = true;
				}
				int myFixedPixels = decorNode.widthInPixels();
				if (myFixedPixels != Integer.MAX_VALUE) {
					myPotentialFixedWidth = myFixedPixels;
				}
			}
			if (col.widthPercent > 0.0) {
				String itemId = col.item;
				if (itemId.indexOf('I') != -1) {
					int itemNo = 0;
					int k;
					for (k=1; k<itemId.length(); k++) {
						if( Character.isDigit(itemId.charAt(k)) ) {
							itemNo *= 10;
							itemNo += itemId.charAt(k)-'0';
						} else {
							break;
						}
					}
					String imgUrl = midlet.getImageUrl(itemNo, m_arColumns[_ixRow]);
					if ((imgUrl != null && imgUrl.length() > 0) || bHoldWidth) {
						if (CMenuAdapter.this.midlet.gVars.HideImages() && !bHoldWidth) {
						} else {							
							fixedWidthTotal += myPotentialFixedWidth;
							rowWidthTotal += col.widthPercent;
						}
					}
				} else {
					fixedWidthTotal += myPotentialFixedWidth;
					rowWidthTotal += col.widthPercent;
				}
			}
		}
		double widthMultiplier;
		if (rowWidthTotal == 0.0 && fixedWidthTotal == 0) {
			widthMultiplier = 0.0;
		} else if (_maxWidth == fixedWidthTotal) {
			widthMultiplier = 1.0;
		} else {
			widthMultiplier = ((double)(_maxWidth-fixedWidthTotal)) / (((double)_maxWidth * rowWidthTotal/100.0) - fixedWidthTotal);
		}
		return widthMultiplier;
	}
	
	public void startPostLoader() {
		if (imagePostLoader == null) {
			imagePostLoader = new HttpPostThread();
			imagePostLoader.start();
		}
	}
	
	public String isLocalResourceUrl(String sUrl)
	{	
		if (!sUrl.startsWith("r:")) {
			if (m_ubman != null && m_ubman.containsKey(sUrl)) {
				sUrl = m_ubman.get(sUrl);
			} else {
				sUrl = null;
			}
		}
		return sUrl;
	}
	
	public void loadAllImages()
	{		
		startPostLoader();

		if (asyncPostImage != null) {
			asyncPostImage.abortDownload();
		}

		m_fetchImages = new Vector<String>();
		StringBuffer sb = new StringBuffer();
		
		// Now process the request
		sb.append("img=");
		for (int ix=0; ix<m_arKeyPhrases.length; ix++) {			
			ArrayList<ImageRow> v = m_arImageRows.get(ix);
			if (v != null) {
				for (int i=0; i<v.size(); i++) {
					ImageRow ir = v.get(i);
					XYRect thisDest = ir.copyRect();
					String sImageUrl = ir.getUrl();
					if (isLocalResourceUrl(sImageUrl) != null) {
						if (thisDest.width > 0 && thisDest.height > 0) {							
							getResourceImage(sImageUrl, thisDest.width, thisDest.height);
						}
					} else {
						StringBuffer sbUrl = new StringBuffer();
						sbUrl.append("-geometry ");
						sbUrl.append(thisDest.width);
						sbUrl.append('x');
						sbUrl.append(thisDest.height);
						sbUrl.append('/');
						sbUrl.append(sImageUrl);
						String sThisUrl = sbUrl.toString();
						sbUrl.append('\n');
						
						AsyncImage aimg = isImageCached(sThisUrl);
						if (aimg == null) {
							if (m_fetchImages.indexOf(sThisUrl) == -1) {
								m_fetchImages.addElement(sThisUrl);
								sb.append(BBUtils.UrlEncode(sbUrl.toString()));
							}
						} else {
							images.addElement(aimg);
							asyncImageReady(aimg); // Queue adjustment
						}
					}
				}
			}
		}
		
		asyncPostImage = null;
		mPostChecksum = new CRC32();
		mPostImageFails = 0;
		if (sb.length() > "img=".length()) {
			String spdata = sb.toString();
			mPostChecksum.update(spdata.getBytes());
			asyncPostImage = new AsyncPostImage(getBatchService(), spdata, this);
			asyncPostImage.downloadImages(imagePostLoader);
		}		
	}
	
    private int parseUnitsHeight(String sUnits)
    {
    	int height = 0;
    	
    	if (sUnits.equals("t")) {
    		height = _touchHeight;
    	} else {
    		ParenNode pn = ParenNode.NodeFromString(sUnits);
    		if (pn != null) {
	    		pn = pn.firstChild();
	    		if (pn != null) {
	    			double dv = DecorNode.parseUnitsWithValue(pn);
	    			if (dv != Double.MAX_VALUE) {
	    				height = (int)dv;
	    			} else {
	    				height = 0;
	    			}
	    		}
	    	}
    	}
    	
    	return height;
    }
    
	private RowHints[] setupRowHints(String rowHintsText)
	{
		RowHints[] rowHints = null;
				
		boolean bok = true;
		if ( rowHintsText != null) {
			try {
			    if (rowHintsText.length() > 0) {
					String[] tokens = BPSocket.split(rowHintsText, ';');
					if (tokens.length >= 4) // heights, lines, widths, font, decor
					{
						int numTokens = tokens.length;
						String[] rowHeights = null;
						String[] rowLines = null;
						String[] rowWidths = null;
						String[] rowFonts = null;
						String[] rowDecors = null;
						for (int i=0; i<numTokens; i++) {
							switch (i) 
							{
							case 0:
								rowHeights = BPSocket.split(tokens[i], '|');
								break;
							case 1:
								rowLines = BPSocket.split(tokens[i], '|');
								break;
							case 2:
								rowWidths = BPSocket.split(tokens[i], '|');
								break;
							case 3:
								rowFonts = BPSocket.split(tokens[i], '|');
								break;
							case 4:
								rowDecors = BPSocket.split(tokens[i], '|');
								break;
							}
						}
						if (rowHeights != null && rowLines != null && rowWidths != null && rowFonts != null &&
							rowHeights.length == rowLines.length && rowLines.length == rowWidths.length &&
							rowWidths.length == rowFonts.length)
						{
							for (int j = 0; bok && j < rowHeights.length; j++) {
								String sUnits = rowHeights[j].trim();
								int height = parseUnitsHeight(sUnits.toLowerCase());
								String[] line = BPSocket.split(rowLines[j].trim(), ',');
								String[] width = BPSocket.split(rowWidths[j].trim(), ',');
								String[] font = BPSocket.split(rowFonts[j].trim(), ',');
								String[] decor;
								if (rowDecors != null && rowDecors.length > j) {
									decor = BPSocket.split(rowDecors[j].trim(), ',');
								} else {
									decor = null;
								}
								if (line != null && width != null && font != null &&
									line.length == width.length && width.length == font.length)
								{
									if (rowHints == null) {
										rowHints = new RowHints[rowHeights.length];
									}
									
									RowHints hints = new RowHints(height, line.length);
									for (int k=0; k<line.length; k++) {	
										double cwidth = BPSocket.parseDouble(width[k].trim());
										if (cwidth == Double.MAX_VALUE) {
											cwidth = 100.0;
										}
										double cfont = BPSocket.parseDouble(font[k].trim());
										if (cfont == Double.MAX_VALUE) {
											cfont = 100.0;
										}
										String item = line[k].trim();
										
										DecorNode dn = null;
										if (decor != null && decor.length > k) {
											dn = DecorNode.FromAttributes(decor[k], DecorNode.DECORNODE_TYPE_CELL);
										}
										ColumnHints newColumn = new ColumnHints(item, cwidth, cfont, dn);
										
										hints.addColumn(newColumn);
									}
									rowHints[j] = hints;
								} else {
									bok = false;
								}	
							}
						}
					}
			    }
			} catch (Exception e) {
				rowHints = null;
			}
		}
		
		if (bok == false) {
			rowHints = null;
		}
		
		return rowHints;
	}
	
	private void resetBackButtonToDefault()
	{
		
	}
	
	private void resetTextEditToDefault()
	{
		if (midlet._cTitleView != null) {
			midlet._cTitleView.setVisibility(View.GONE);
			midlet._cEditText.setVisibility(View.VISIBLE);
			midlet._flipper.setDisplayedChild(FLIPPER_SEARCH);
		}
	}
	
	private void resetTextEditPlaceholder()
	{
		if (midlet._cEditText != null) {
			midlet._cEditText.setHint(R.string.type_here);
		}
	}
	
	private void checkRemoveTitle()
	{
		boolean bRemove = false;
		if (m_decorNodeMisc != null) {
			ParenNode pn = m_decorNodeMisc.findChildNode("title");
			if (pn != null) {
				pn = pn.firstChild();
				if (pn != null) {
					if (pn.TID().toLowerCase().equals("none")) {
						bRemove = true;
					}
				}
			}
		}
		
		if (midlet._hfieldmanager != null) {
			if (bRemove) {
				if (midlet._hfieldmanager.getVisibility() != View.GONE) {
					midlet._hfieldmanager.setVisibility(View.GONE);
				}
			} else {
				if (midlet._hfieldmanager.getVisibility() == View.GONE) {
					midlet._hfieldmanager.setVisibility(View.VISIBLE);
				}
				
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// Invalidate the separator on the handler thread
	public void invalidateSeparator()
	{
		Message msg = mHandler.obtainMessage(MSG_THREAD_INVALIDATE_SEPARATOR);
		mHandler.sendMessage(msg);
	}
	public void threadInvalidateSeparator()
	{
		if (mPaintDivider != null) {
			mPaintDivider.invalidateSelf();
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// Invalidate the table drawables on the handler thread
	public void invalidateTable()
	{
		Message msg = mHandler.obtainMessage(MSG_THREAD_INVALIDATE_TABLE);
		mHandler.sendMessage(msg);
	}
	public void threadInvalidateTable()
	{
		try {
			if (mWatermark != null) {
				mWatermark.invalidateSelf();
			}
			if (mPaintDivider != null) {
				mPaintDivider.invalidateSelf();
			}
			if (mPaintCellBackground != null) {
				mPaintCellBackground.invalidateSelf();
			}
		} catch (Exception e) {
			
		}
	}
	
	public void threadInvalidateDecors()
	{
		try {
			if (mWatermark != null) {
				mWatermark.invalidateSelf();
			}
		} catch (Exception e) {
			
		}
	}
	
	///////////////////////////////////////////////////////////////////
	public void invalidateCells()
	{
		// Post call to local handler
		Message msg = mHandler.obtainMessage(MSG_REPAINT);
		mHandler.sendMessage(msg);
	}
	
	// Main call to set the list data on the screen
	private void SetListData(String sContent, String sRowHintsText,
			                 String sLastTitleBackButton, String sLastTitleTitle, boolean bLastTitleFind,
			                 String sdnItem, String sdnScreen, String sdnMisc, String sdnSeparator)
	{
		Clear();
		clearImages();

		// Parse the row hints
        midlet.rowHints = setupRowHints(sRowHintsText);

		// Create the style sets for screen, items, etc
        if (m_decorNodeItem != null) {
	        m_decorNodeItem.clear();
        }
        m_decorNodeItem = DecorNode.FromAttributes(sdnItem, DecorNode.DECORNODE_TYPE_CELL);
        if (m_decorNodeScreen != null) {
        	m_decorNodeScreen.clear();
        }
        m_decorNodeScreen = DecorNode.FromAttributes(sdnScreen, DecorNode.DECORNODE_TYPE_TABLE);
        if (m_decorNodeSeparator != null) {
        	m_decorNodeSeparator.clear();
        }
        m_decorNodeSeparator = DecorNode.FromAttributes(sdnSeparator, DecorNode.DECORNODE_TYPE_SEPARATOR);
        if (m_decorNodeMisc != null) {
        	m_decorNodeMisc.clear();
        }
        m_decorNodeMisc = DecorNode.FromAttributes(sdnMisc, DecorNode.DECORNODE_TYPE_UNDEFINED);
        
        // Check if we should remove the title bar
        checkRemoveTitle();
        
        if (mWatermark != null) {
        	mWatermark.setDecorNode(m_decorNodeScreen);
        }
       
        // Get the last back button text
        String sBackButtonText = null;
        if (midlet._cHistory != null) {
        	sBackButtonText = midlet._cHistory.getLastBackButton();
        }
        if (sLastTitleBackButton == null && sLastTitleTitle == null) {
        	resetBackButtonToDefault();
        	resetTextEditToDefault();
        	resetTextEditPlaceholder();
        } else {
	        if (midlet._cEditText != null) {
	        	if (sBackButtonText == null || sBackButtonText.length() == 0) {
	        		resetBackButtonToDefault();
	        	}
	        	if (bLastTitleFind) {
	        		resetTextEditToDefault();
	        		if (sLastTitleTitle != null) {
	        			midlet._cEditText.setHint(sLastTitleTitle);
	        		}
	        	} else {
	        		if (sLastTitleTitle != null && sLastTitleTitle.length() > 0) {
	        			midlet._flipper.setDisplayedChild(FLIPPER_XPARENT);
	        			midlet._cEditText.setVisibility(View.GONE);
	        			midlet._cTitleView.setVisibility(View.VISIBLE);
	        			midlet._cTitleView.setText(sLastTitleTitle);
	        		} else {
	        			resetTextEditToDefault();
	        			resetTextEditPlaceholder();
	        		}
	        	}
	        }
        }

        if (midlet._cMenu != null) {
        	if (mPaintDivider != null)
        	{
	        	mPaintDivider.setFG(DIVIDER_COLOR);
	        	int iheight = 1;
	        	if (m_decorNodeSeparator != null) {
	        		int iVal = m_decorNodeSeparator.getChildNodeIntValue("height");
	        		if (iVal != Integer.MAX_VALUE) {
	        			iheight = iVal;
	        		}
	        	}
	        	
	        	mPaintDivider.setDecorNode(m_decorNodeSeparator);
	        	midlet._cMenu.setDivider(mPaintDivider);
	        	midlet._cMenu.setDividerHeight(iheight);
        	} else {
        		midlet._cMenu.setDivider(new ColorDrawable(DIVIDER_COLOR));
            	midlet._cMenu.setDividerHeight(1);
        	}
        	
            if (mPaintCellBackground != null && mPaintCellBackground.canDraw(m_decorNodeItem)) {
            	mPaintCellBackground.setDecorNode(m_decorNodeItem);
            	midlet._cMenu.setSelector(mPaintCellBackground);
            } else {
            	midlet._cMenu.setSelector(mSelectorDrawable);
            }
        }
                
        // Notify we are changing data..so reset
        notifyDataSetInvalidated();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_THREAD_INVALIDATE_DECORS));
        
		m_arKeyPhrases = BPSocket.splitCheckEnd(sContent, '\n', true);
		if (m_arKeyPhrases.length > 0) {
			m_arColumns = new String[m_arKeyPhrases.length][];
			m_htForeColor = new Hashtable<Integer, Integer>();
			m_htBackColor = new Hashtable<Integer, Integer>();
			m_arFlags = new int[m_arKeyPhrases.length];
			
			// Split them on the "TAB" and save the headers
			for (int i=0; i<m_arKeyPhrases.length; i++) {
				m_arColumns[i] = BPSocket.split(m_arKeyPhrases[i], '\t');
				if (m_arColumns[i].length == 0) {
					m_arColumns[i] = new String[1];
					m_arColumns[i][0] = "";
				}
				m_arFlags[i] = 0;
				m_arKeyPhrases[i] = m_arColumns[i][0]; // Keep first column only
				
				SetRowColorInfo(i);
				
				m_arColumns[i][0] = m_arKeyPhrases[i];
				
				if (m_arKeyPhrases[i].indexOf('|') != -1) { // Mark if any lines have a pipe '|'
					SetHasPipe(i);
				} else {
					ClearHasPipe(i);
				}
				if (m_bSelfDraw == false) {
					m_arKeyPhrases[i] = m_arKeyPhrases[i].replace('|', '\n');
				}
			}
			if (m_bSelfDraw) {
				calcLines();
			}
		}
		m_iListLen = m_arKeyPhrases.length;
        
        // Notify the data has changed
    	notifyDataSetChanged();
    	
    	midlet.checkIfThisWasBack();
    	midlet.checkIfRestoreScroll();
	}
	
	private String[] m_arKeyPhrases;
	public String [] [] m_arColumns;
	private int[] m_arFlags;
	private int m_iListLen;
	private int m_iSelected;
	
	private boolean m_bPipes;
	private boolean m_bSelfDraw = true;
    private int m_bulletWidth = 19;
    private int m_bulletHeight = 19;
	private Bitmap m_pImageBullet = null;
	private Bitmap m_pImageBulletSelected = null;
	private DecorBackground mPaintDivider = null;
	private DecorBackgroundCell mPaintCellBackground = null;
	private Drawable mSelectorDrawable = null;
	
	private void Clear()
	{
		m_arKeyPhrases = null;
		m_arColumns = null;
		m_iListLen = 0;
	}
	
	private void clearRows()
	{
		if (m_arTextRows != null) {
			for (int i=0; i<m_arTextRows.size(); i++) {
				List<TextRow> v = m_arTextRows.get(i);
				if (v != null) {
					v.clear();
				}
				m_arTextRows.set(i, null);
			}
			m_arTextRows = null;
		}
		if (m_arImageRows != null) {
			for (int i=0; i<m_arImageRows.size(); i++) {
				List<ImageRow> v = m_arImageRows.get(i);
				if (v != null) {
					v.clear();
				}
				m_arImageRows.set(i, null);
			}
			m_arImageRows = null;
		}
	}
	
	private void setAccessoryType(int i)
	{
		int iMenuItems = 0;
		String [] arColumns = new String[m_arColumns[i].length+1]; // First col is base
		arColumns[0] = midlet.sIncrementalBaseUrl;
		for (int j = 0; j<m_arColumns[i].length; j++) {
			arColumns[j+1] = m_arColumns[i][j];
		}
		
		Vector<MenuSection> msl = new Vector<MenuSection>();
		midlet.FillMenuSections(msl, arColumns, true, true);
		boolean bClickValid = midlet.clickValid(arColumns);
		if (msl.size() > 0) {
			iMenuItems += msl.size();	
			msl.removeAllElements();
		}
		
		int iMenuToDo = 0; // 0 = none, 1 = chevron, 2 = blue chevron
		if (bClickValid == false && (m_arColumns[i].length <= 1 || m_arColumns[i][1].length() <= 0)) {
			if (midlet.hasClick() == false && iMenuItems == 1) {
				iMenuToDo = 1;
			} else if (iMenuItems > 0) {
				iMenuToDo = 2;
			}
		} else {
			if (iMenuItems == 0) {
				iMenuToDo = 1;
			} else if (iMenuItems > 0) {
				iMenuToDo = 2;
			}
		}
		if (iMenuToDo == 0) {
			ClearAccessory(i);
		} else if (iMenuToDo == 1) {
			SetAccessoryChevron(i);
		} else {
			SetAccessoryBlueChevron(i);
		}
	}
		
	private void calcLines()
	{
		m_arLines = new int[m_arKeyPhrases.length];
		m_arSubLines = null;
		m_arSubLineWidths = null;
		m_arMarginsTop = null;
		m_arMarginsBottom = null;
		m_arVAlign = null;
		m_arRowHintsTotalColumns = 0;
		if (midlet.rowHints == null || midlet.gVars.HideImages()) {
			m_arMarginsTop = new int[1];
			m_arMarginsBottom = new int[1];
			m_arVAlign = new int[1];
		} else {
			m_arSubLines = new int[m_arKeyPhrases.length * midlet.rowHints.length];
			for (int iRow = 0; iRow < midlet.rowHints.length; iRow++) {
				m_arRowHintsTotalColumns += midlet.rowHints[iRow].columns.length;
			}
			m_arSubLineWidths = new int[m_arKeyPhrases.length * m_arRowHintsTotalColumns];
			m_arMarginsTop = new int[m_arRowHintsTotalColumns];
			m_arMarginsBottom = new int[m_arRowHintsTotalColumns];
			m_arVAlign = new int[m_arRowHintsTotalColumns];
		}
		m_arRowWidthMultiplier = new double[m_arKeyPhrases.length];
		clearRows();
		// To get the variable font size, etc..we build a list of text and images
		m_arTextRows = new ArrayList<ArrayList<TextRow>>(m_arKeyPhrases.length);
		m_arImageRows = new ArrayList<ArrayList<ImageRow>>(m_arKeyPhrases.length);
		m_arLinesOffset = new int[m_arKeyPhrases.length];
		m_bPipes = false;
		for (int i=0; i<m_arKeyPhrases.length; i++) {
			m_arTextRows.add(i, new ArrayList<TextRow>());
			m_arImageRows.add(i, new ArrayList<ImageRow>());
			if (m_arKeyPhrases[i].indexOf('|') != -1) { // Mark if any lines have a pipe '|'
				SetHasPipe(i);
				m_bPipes = true;
			} else {
				ClearHasPipe(i);
			}
			setAccessoryType(i);
		}
		m_loadedImages = false;
	}
	
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	public boolean isEnabled(int i)
	{
		boolean bValid = true;
		int iMenuItems = 0;
		String [] arColumns = new String[m_arColumns[i].length+1]; // First col is base
		arColumns[0] = midlet.sIncrementalBaseUrl;
		for (int j = 0; j<m_arColumns[i].length; j++) {
			arColumns[j+1] = m_arColumns[i][j];
		}
		
		Vector<MenuSection> msl = new Vector<MenuSection>();
		midlet.FillMenuSections(msl, arColumns, true, true);
		boolean bClickValid = midlet.clickValid(arColumns);
		if (msl.size() > 0) {
			iMenuItems += msl.size();	
			msl.removeAllElements();
		}
		
		int iMenuToDo = 0; // 0 = none, 1 = chevron, 2 = blue chevron
		if (bClickValid == false && (m_arColumns[i].length <= 1 || m_arColumns[i][1].length() <= 0)) {
			if (midlet.hasClick() == false && iMenuItems == 1) {
				iMenuToDo = 1;
			} else if (iMenuItems > 0) {
				iMenuToDo = 2;
			}
		} else {
			if (iMenuItems == 0) {
				iMenuToDo = 1;
			} else if (iMenuItems > 0) {
				iMenuToDo = 2;
			}
		}
		if (iMenuToDo == 0 && midlet._bSkipEmptyLinks) {
			bValid = false;
		}
		return bValid;
	}
	
	public int getCount()
	{
		return m_iListLen;
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		 DrawView v;
		 if (position >= m_iListLen) {
			 v = null;
		 } else {
			// Reuse?
			 if (convertView == null) {
				 v = new DrawView(mContext);
			 } else {
		         v = (DrawView) convertView;
			 }
			 
			 // Update position
			 v.setPosition(position);
		 }
	     return v;
	}
	
    static class ViewHolder {
        TextView text;
        TextView title;
        ImageView icon;
        ImageView chevron;
        View spacer;
    }
	 
	private boolean isHex(char ch)
	{
		if ((ch >= '0' && ch <= '9') ||
			(ch >= 'a' && ch <= 'f') ||
			(ch >= 'A' && ch <= 'F')) {
			return true;
		}
		
		return false;
	}
	
	private int cvtHex(char ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		} else if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}
		return 0;
	}
	
	private void SetRowColorInfo(int iRow)
	{
		int ix = 0;
		char ch;
		
		if (m_arKeyPhrases[iRow] != null) {
			int aLen = m_arKeyPhrases[iRow].length();
			if (aLen == 0) {
				return;
			}		
			ch = m_arKeyPhrases[iRow].charAt(ix);
			if (ch == '\\') {
				ix++;
				if (ix < aLen) {
					ch = m_arKeyPhrases[iRow].charAt(ix);
					if (ch == '\\') {
						m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(1);
					} else if (ch == '#') {
						m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(1);
					}
				}
			} else if (ch == '#') {
				ix++;
				int ixStart = ix;
				boolean bOk = true;
				int i = 0;
				if (ix < aLen) {
					boolean okLoop = true;
					while (ix < aLen && okLoop && i < 8) {
						ch = m_arKeyPhrases[iRow].charAt(ix);
						if (isHex(ch)) {
							ix++;
							i++;
						} else {
							okLoop = false;
						}
					}
					if (i == 3) { //  #rgb
						int r,g,b;
						r = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart));
						g = cvtHex(m_arKeyPhrases[iRow].charAt(2));
						b = cvtHex(m_arKeyPhrases[iRow].charAt(3));
						r = (r * 255) / 15;
						g = (g * 255) / 15;
						b = (b * 255) / 15;						
						m_htForeColor.put(iRow, 0xff000000 | (r << 16) | (g << 8) | b); 
						SetHasForeColor(iRow);
						m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(4);
					} else if (i == 4) { // #argb
						int a,r,g,b; 
						a = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart));
						r = cvtHex(m_arKeyPhrases[iRow].charAt(2));
						g = cvtHex(m_arKeyPhrases[iRow].charAt(3));
						b = cvtHex(m_arKeyPhrases[iRow].charAt(4));
						a = (a * 255) / 15;
						r = (r * 255) / 15;
						g = (g * 255) / 15;
						b = (b * 255) / 15;
						m_htForeColor.put(iRow, (a << 24) | (r << 16) | (g << 8) | b); 
						SetHasForeColor(iRow);
						m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(5);
					} else if (i == 6) { // #rrggbb
						int r,g,b;
						r = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart)) * 16;
						r += cvtHex(m_arKeyPhrases[iRow].charAt(2));
						g = cvtHex(m_arKeyPhrases[iRow].charAt(3)) * 16;
						g += cvtHex(m_arKeyPhrases[iRow].charAt(4));
						b = cvtHex(m_arKeyPhrases[iRow].charAt(5)) * 16;
						b += cvtHex(m_arKeyPhrases[iRow].charAt(6));
						m_htForeColor.put(iRow, 0xff000000 | (r << 16) | (g << 8) | b); 
						SetHasForeColor(iRow);
						m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(7);
					} else if (i == 8) { // #aarrggbb
						int a,r,g,b;
						a = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart)) * 16;
						a += cvtHex(m_arKeyPhrases[iRow].charAt(2));
						r = cvtHex(m_arKeyPhrases[iRow].charAt(3)) * 16;
						r += cvtHex(m_arKeyPhrases[iRow].charAt(4));
						g = cvtHex(m_arKeyPhrases[iRow].charAt(5)) * 16;
						g += cvtHex(m_arKeyPhrases[iRow].charAt(6));
						b = cvtHex(m_arKeyPhrases[iRow].charAt(7)) * 16;
						b += cvtHex(m_arKeyPhrases[iRow].charAt(8));
						m_htForeColor.put(iRow, (a << 24) | (r << 16) | (g << 8) | b); 
						SetHasForeColor(iRow);
						m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(9);
					} else {
					    bOk = false;
					}
					if (bOk) {
						aLen = m_arKeyPhrases[iRow].length();
					    ix = 0;
					    if (ix < aLen) {
					    	ch = m_arKeyPhrases[iRow].charAt(ix);
					    	if (ch == ' ') {
					    		m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(1);
					    	} else if (ch == '\\') {
								ix++;
								if (ix < aLen) {
									ch = m_arKeyPhrases[iRow].charAt(ix);
									if (ch == '\\') {
										m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(1);
									} else if (ch == '#') {
										m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(1);
									}
								}
						    } else if (ch == '#') {
								ix++;
								int ixStart2 = ix;
								bOk = true;
								i = 0;
								if (ix < aLen) {
									boolean okLoop2 = true;
									while (ix < aLen && okLoop2 && i < 8) {
										ch = m_arKeyPhrases[iRow].charAt(ix);
										if (isHex(ch)) {
											ix++;
											i++;
										} else {
											okLoop2 = false;
										}
									}
									if (i == 3) { //  #rgb
										int r,g,b;
										r = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart2));
										g = cvtHex(m_arKeyPhrases[iRow].charAt(2));
										b = cvtHex(m_arKeyPhrases[iRow].charAt(3));
										r = (r * 255) / 15;
										g = (g * 255) / 15;
										b = (b * 255) / 15;						
										m_htBackColor.put(iRow, 0xff000000 | (r << 16) | (g << 8) | b); 
										SetHasBackColor(iRow);
										m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(4);
									} else if (i == 4) { // #argb
										int a,r,g,b; 
										a = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart2));
										r = cvtHex(m_arKeyPhrases[iRow].charAt(2));
										g = cvtHex(m_arKeyPhrases[iRow].charAt(3));
										b = cvtHex(m_arKeyPhrases[iRow].charAt(4));
										a = (a * 255) / 15;
										r = (r * 255) / 15;
										g = (g * 255) / 15;
										b = (b * 255) / 15;
										m_htBackColor.put(iRow, (a << 24) | (r << 16) | (g << 8) | b); 
										SetHasBackColor(iRow);
										m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(5);
									} else if (i == 6) { // #rrggbb
										int r,g,b;
										r = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart2)) * 16;
										r += cvtHex(m_arKeyPhrases[iRow].charAt(2));
										g = cvtHex(m_arKeyPhrases[iRow].charAt(3)) * 16;
										g += cvtHex(m_arKeyPhrases[iRow].charAt(4));
										b = cvtHex(m_arKeyPhrases[iRow].charAt(5)) * 16;
										b += cvtHex(m_arKeyPhrases[iRow].charAt(6));
										m_htBackColor.put(iRow, 0xff000000 | (r << 16) | (g << 8) | b); 
										SetHasBackColor(iRow);
										m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(7);
									} else if (i == 8) { // #aarrggbb
										int a,r,g,b;
										a = cvtHex(m_arKeyPhrases[iRow].charAt(ixStart2)) * 16;
										a += cvtHex(m_arKeyPhrases[iRow].charAt(2));
										r = cvtHex(m_arKeyPhrases[iRow].charAt(3)) * 16;
										r += cvtHex(m_arKeyPhrases[iRow].charAt(4));
										g = cvtHex(m_arKeyPhrases[iRow].charAt(5)) * 16;
										g += cvtHex(m_arKeyPhrases[iRow].charAt(6));
										b = cvtHex(m_arKeyPhrases[iRow].charAt(7)) * 16;
										b += cvtHex(m_arKeyPhrases[iRow].charAt(8));
										m_htBackColor.put(iRow, (a << 24) | (r << 16) | (g << 8) | b); 
										SetHasBackColor(iRow);
										m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(9);
									} else {
									    bOk = false;
									}
									if (bOk) {
										aLen = m_arKeyPhrases[iRow].length();
										ix = 0;
										if (ix < aLen) {
									    	ch = m_arKeyPhrases[iRow].charAt(ix);
									    	if (ch == ' ') {
									    		m_arKeyPhrases[iRow] = m_arKeyPhrases[iRow].substring(1);
									    	}
										}
									}
								}
						    }
					    }
				    }
				}
			}
		}
	}
	
	private static final int DIVIDER_COLOR = 0xffe0e0e0;
	private static final int CI_BG_COLOR_ALPHA = 0xff000000;
	static final int MLI_ACCESSORY_MASK = 0x18;
	static final int MLI_HAS_PIPE 		= 0x01;
	static final int MLI_HAS_FORECOLOR  = 0x02;
	static final int MLI_HAS_BACKCOLOR  = 0x04;
	static final int MLI_HAS_CHEVRON    = 0x08;
	static final int MLI_HAS_BLUECHEVRON = 0x10;

	public void SetListDataEx(String sContent, String sRowHints, CTitleHistory lastTitle,
				String sdnItem, String sdnScreen, String sdnMisc, String sdnSeparator)
	{
		Message msg = mHandler.obtainMessage(MSG_SETLISTDATA);
		Bundle bd = new Bundle();
		bd.putString(C_DATA_LIST, sContent);
		bd.putString(C_ROW_HINTS, sRowHints);
		
		bd.putString(C_BACKBUTTON_TEXT, lastTitle.backText);
		bd.putString(C_TITLE_TEXT, lastTitle.title);
		bd.putBoolean(C_FIND_SPECIFIED, lastTitle.find);
		
		bd.putString(C_DECOR_NODE_ITEM, sdnItem);
		bd.putString(C_DECOR_NODE_SCREEN, sdnScreen);
		bd.putString(C_DECOR_NODE_MISCELLANEOUS, sdnMisc);
		bd.putString(C_DECOR_NODE_SEPARATOR, sdnSeparator);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
    private boolean m_bOverrideFont = false;

	private Context mContext;
	private float _ydpi;
	private int _touchHeight;
	
	public Typeface mTypeface;
	public Typeface mTypefaceBold;
	public Typeface mTypefaceItalic;
	public Typeface mTypefaceBoldItalic;
	
	public CMenuAdapter(Context context, float ydpi)
	{
		m_pImageBullet = BitmapFactory.decodeResource(context.getResources(),  R.drawable.chevron_x);
		m_bulletWidth = m_pImageBullet.getWidth();
		m_bulletHeight = m_pImageBullet.getHeight();
		
	    try {
	    	int resId = context.getResources().getIdentifier("chevron_xh", "drawable", context.getPackageName());
	    	m_pImageBulletSelected = BitmapFactory.decodeResource(context.getResources(),  resId);
	    } catch (Resources.NotFoundException error) {
	    }
	    if (m_pImageBulletSelected != null) {
	    	if (m_pImageBulletSelected.getWidth() == 1 && m_pImageBulletSelected.getHeight() == 1) {
	    		m_pImageBulletSelected = null;
	    	}
	    }
	    
		m_pImageBlueChevron = BitmapFactory.decodeResource(context.getResources(),  R.drawable.bluechevron);
		m_bluechevronHeight = m_pImageBlueChevron.getHeight();

		mContext = context;
		_ydpi = ydpi;
		_touchHeight = (int)(44.0*_ydpi*160.0/163.0 + 0.5);
		
		mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
		mTypefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans-Bold.ttf");
		mTypefaceItalic = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans-Oblique.ttf");
		mTypefaceBoldItalic = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans-BoldOblique.ttf");
		
		m_iListLen = 0;
		m_arKeyPhrases = null;
		m_arColumns = null;
		m_arFlags = null;
		m_htForeColor = null;
		m_htBackColor = null;
		m_iSelected = -1;
		m_arSubLines = null;
        m_arSubLineWidths = null;

		m_arMarginsTop = null;
        m_arMarginsBottom = null;
        m_arVAlign = null;
		
		
		mPaintDivider = new DecorBackground();
		mPaintDivider.setContext(context);
		mPaintDivider.setFG(DIVIDER_COLOR);
		mPaintCellBackground = new DecorBackgroundCell();
		mPaintCellBackground.setContext(context);
		m_rgbHighlight = 0xff000000;
		m_rgbNormal = 0xff000000;
		m_rgbBackground = 0x00ffffff;
		m_homeCache = new Vector<AsyncImage>();
		m_otherCache = new Vector<AsyncImage>();
		
		readLocalCachedImagesList(mContext);
	}
	private void readLocalCachedImagesList(Context context)
	{
		try{ 
            InputStreamReader isr = new InputStreamReader(context.getApplicationContext().getAssets().open("ubman.txt"), "UTF-8");

            BufferedReader reader = new BufferedReader(isr);

            int i = 0;
            int ixResource = -1;
            int ixUrl = -1;
            boolean bDone = false;
            while (!bDone) {
            	String sLine = reader.readLine();
            	if (sLine != null) {
            		String [] asLine = sLine.split("\t");
            		if (i == 0) {
            			for (int j = 0; j<asLine.length; j++) {
            				String sField = asLine[j].toLowerCase();
            				if (sField.equals("resource")) {
            					ixResource = j;
            				} else if (sField.equals("url")) {
            					ixUrl = j;
            				}
            			}
            			if (ixResource == -1 || ixUrl == -1) {
            				bDone = true;
            			}
            		} else {
            			if (asLine.length > ixResource && asLine.length > ixUrl) {
                			String sUrl = asLine[ixUrl].trim();
            				String sResource = asLine[ixResource].trim();
            				if (sUrl.length() > 0 && sResource.length() > 0) {
            					// Check if the resource exists
            					if (BImageSpec.resourceImageExists(context, sUrl) != BImageSpec.RESOURCE_NOT_FOUND) {
            						if (m_ubman == null) {
            							m_ubman = new Hashtable<String, String>();
            						}
                					m_ubman.put(sUrl, sResource);
            					}
            				}
            			}
            		}
            	} else {
            		break;
            	}
            	i++;
            }
            reader.close();
		} catch (IOException e) {
        }			
	}
	
	private Bitmap m_pImageBlueChevron;
	private int m_bluechevronHeight;
	private int m_rgbNormal;
	private int m_rgbHighlight;
	private int m_rgbBackground;

	public void setDefaultSelector(Drawable defDraw)
	{
		mSelectorDrawable = defDraw;
	}
			
	public void SetMidlet(MofiHandler mofih)
	{
		midlet = mofih;
		SetListData(C_LOADING, null, null, null, false, "", "", "", "");
	}
	
	public void SelectItem(int ix)
	{
		m_iSelected = ix;
		if (m_iSelected >= 0) {
			boolean bNotClick = true;
			// it is important that we know whether or not a "real" click was made
			if (midlet.getClick() != -1) {
				if (dynSelect(midlet.getClick())) {
					bNotClick = false;
				} else {
					bNotClick = true;
				}
			}
			if (bNotClick) {
				if (m_arColumns[m_iSelected].length <= 1 || m_arColumns[m_iSelected][1].length() <= 0) {
					accessoryTapped(m_iSelected, true, false);
				} else {
					midlet.selectItem(m_arKeyPhrases[m_iSelected], m_arColumns[m_iSelected]);
				}
			}
		}
	}
	
	private void SetHasPipe(int i)
	{
		m_arFlags[i] |= MLI_HAS_PIPE;
	}
	
	private void ClearHasPipe(int i)
	{
		m_arFlags[i] &= ~MLI_HAS_PIPE;
	}

	private boolean HasForeColor(int i)
	{
		return (m_arFlags[i] & MLI_HAS_FORECOLOR) != 0;
	}
	
	private void ClearAccessory(int i)
	{
		m_arFlags[i] &= ~MLI_ACCESSORY_MASK;
	}
	
	private boolean HasAccessory(int i)
	{
		return (m_arFlags[i] & MLI_ACCESSORY_MASK) != 0;
	}
	
	private void SetAccessoryChevron(int i)
	{
		m_arFlags[i] |= MLI_HAS_CHEVRON;
	}
	
	private boolean HasChevron(int i)
	{
		return (m_arFlags[i] & MLI_HAS_CHEVRON) != 0;
	}
	
	private void SetAccessoryBlueChevron(int i)
	{
		m_arFlags[i] |= MLI_HAS_BLUECHEVRON;
	}
	
	private boolean HasBlueChevron(int i)
	{
		return (m_arFlags[i] & MLI_HAS_BLUECHEVRON) != 0;
	}
	
	private void SetHasForeColor(int i)
	{
		m_arFlags[i] |= MLI_HAS_FORECOLOR;
	}

	private Hashtable<Integer, Integer> m_htForeColor;
	
	public int GetBackColor(int i)
	{
		return m_htBackColor.get(i);
	}
	
	private Hashtable<Integer, Integer> m_htBackColor;
	public boolean HasBackColor(int i)
	{
		return (m_arFlags[i] & MLI_HAS_BACKCOLOR) != 0;
	}
	
	private void SetHasBackColor(int i)
	{
		m_arFlags[i] |= MLI_HAS_BACKCOLOR;
	}
	
	public void accessoryTapped(int ix, boolean bFromItem, boolean bHasClick)
	{
		String [] arColumns = new String[m_arColumns[ix].length+1]; // First col is base
		arColumns[0] = midlet.sIncrementalBaseUrl;
		for (int j = 0; j<m_arColumns[ix].length; j++) {
			arColumns[j+1] = m_arColumns[ix][j];
		}
		
		Vector<MenuSection> msl = new Vector<MenuSection>();
		midlet.FillMenuSections(msl, arColumns, true, true);

		if (bFromItem) {
			if (msl.size() == 0) { 
				return;
			} else if (msl.size() == 1 && bHasClick == false) {
				MenuSection ms = msl.elementAt(0);
				int ixMenu = ms.getIndex();
				dynSelect(ixMenu);
				return;
			}
		}
		
		m_iSelected = ix;
	    if (midlet._cMenu.isFocused() == false) {
	    	midlet._cMenu.requestFocus();		    
	    }
   		midlet.setSelection(m_iSelected);
   		menuGuard++;
	    midlet.openOptionsMenuManually();
	    menuGuard--;
	}
	
	public void ForwardItem()
	{
		if (m_iSelected >= 0 && (m_arColumns[m_iSelected].length > 1 && m_arColumns[m_iSelected][1].length() > 0)) {
			midlet.forwardItem(m_arKeyPhrases[m_iSelected], m_arColumns[m_iSelected]);
		}
	}
	
	public void makeContextMenu(Menu ctx, int position)
	{
	}

	public Vector<MenuSection> makeContextMenuSections(int position)
	{
		Vector<MenuSection> v = null;
		if (menuGuard == 0) {
			m_iSelected = position;
		}
		 
		if (m_iSelected >= 0 && m_iSelected < m_iListLen) {
			// Build a [-0] column for embed context menus
			String [] arColumns = new String[m_arColumns[m_iSelected].length+1]; // First col is base
			arColumns[0] = midlet.sIncrementalBaseUrl;
			for (int i = 0; i<m_arColumns[m_iSelected].length; i++) {
				arColumns[i+1] = m_arColumns[m_iSelected][i];
			}
			v = midlet.fillContextMenuSections(arColumns, true);
		}

		return v;
	}
	
	public boolean dynSelect(int ix)
	{
		boolean bRet = false;
		
		if (m_iSelected >= 0 && m_iSelected < m_iListLen) {
			// Copy all data since we could change this and its lifespan could be short
			String [] arColumns = new String[m_arColumns[m_iSelected].length+1]; // First col is base
			arColumns[0] = new String(midlet.sIncrementalBaseUrl);
			for (int i = 0; i<m_arColumns[m_iSelected].length; i++) {
				arColumns[i+1] = new String(m_arColumns[m_iSelected][i]);
			}
			bRet = midlet.dynSelectBase(ix, arColumns, DYNMENU_CMENU);
		} else {
			String [] ar = new String[1];
			ar[0] = new String(midlet.sIncrementalBaseUrl);
			bRet = midlet.dynSelectBase(ix, ar, DYNMENU_CMENU);
		}
		
		return bRet;
	}

	private void addToImageCache(AsyncImage asyncImage)
	{
		if (midlet.sIncrementalBaseUrl.indexOf(".com/i/Home/") != -1) { // Special precached images
			AsyncFullSizeImageCache.addToGenericCache(m_homeCache, asyncImage);
		} else {
			AsyncFullSizeImageCache.addToGenericCache(m_otherCache, asyncImage);
		}
		
	}
	
	public AsyncImage isImageCached(String sUrl)
	{
		AsyncImage aimg = null;
		if (midlet.sIncrementalBaseUrl.indexOf(".com/i/Home/") != -1) { // Special precached images
			aimg = AsyncFullSizeImageCache.isImageCachedGeneric(m_homeCache, sUrl);
		} else {
			aimg = AsyncFullSizeImageCache.isImageCachedGeneric(m_otherCache, sUrl);
		}
		return aimg;
	}
	
	private AsyncImage isImageCachedWithSize(String sUrl, int width, int height)
	{
		AsyncImage aimg = isImageCached(sUrl);
		if (aimg != null) {
			if (aimg.requestedWidth != width || aimg.requestedHeight != height) {
				aimg = null;
			}
		}
		return aimg;
	}
		
	public void asyncImageReady(AsyncImage asyncImage)
	{
		if (images != null) {
			addToImageCache(asyncImage);
			if (images.indexOf(asyncImage) != -1) {
				Message msg = mHandler.obtainMessage(MSG_REPAINT);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	public void asyncPostImageReady(String sUrl, Bitmap img)
	{
		// Remove this from the list of async loads in progress
		if (m_fetchImages != null) {
			m_fetchImages.removeElement(sUrl);
		}
		
		if (images != null) {
			AsyncImage ai = new AsyncImage(sUrl, img);
			images.addElement(ai);
			asyncImageReady(ai);
		}
	}
	
	public void asyncPostImageReady(String sUrl, String sRedirect)
	{
		// Remove this from the list of async loads in progress
		if (m_fetchImages != null) {
			m_fetchImages.removeElement(sUrl);
		}
		
		if (images != null) {
			for (int i=0; i<images.size(); i++) {
				AsyncImage img = images.elementAt(i);
				if (img.contains(sRedirect)) {
					img.addUrl(sUrl);
					asyncImageReady(img);
					return;
				}
			}
		}
	}
	
	private void clearImages()
	{
		if (images != null) {
			images.removeAllElements();
		}
		images = new Vector<AsyncImage>();
	}
	
	private AsyncImage getResourceImage(String sImageUrl, int width, int height)
	{
		AsyncImage aimg = isImageCachedWithSize(sImageUrl, width, height);
		if (aimg == null) {
			try {
				BImageSpec bimg = new BImageSpec(mContext, sImageUrl, null, DecorNode.DECORNODE_TYPE_CELL);
				Bitmap img = bimg.getImage();
				if (img != null) {
					if (width < img.getWidth() || height < img.getHeight()) {
						int myH;
						int myW;
						if ((double)width/(double)height > (double)img.getWidth()/(double)img.getHeight()) {
							myH = height;
							myW = (img.getWidth()*height)/img.getHeight();
						} else {
							myW = width;
							myH = (int)((double)(img.getHeight()*width)/img.getWidth());							
						}
						if (myW != img.getWidth() && myH != img.getHeight()) {
							img = BGraphics.sizeImage(img, myW, myH);
						}
					}
					AsyncImage ai = new AsyncImage(sImageUrl, img, width, height);
					images.addElement(ai);
					asyncImageReady(ai);
				}
			} catch (Exception e) {}
		} else {
			images.addElement(aimg);
			asyncImageReady(aimg); // Queue adjustment
		}
		return aimg;
	}
	
	private AsyncImage getImageForUrl(String sUrl, int width, int height)
	{
		AsyncImage aimg = null;
		for (int i=0; i<images.size(); i++) {		
			aimg = images.elementAt(i);
			if (aimg.contains(sUrl)) {
				return aimg;
			}
		}
		aimg = null;
		
		AsyncFullSizeImageCache fsCache = ((BoopsieApplication)mContext.getApplicationContext()).getGlobalImageCache();
		if (fsCache != null) {
			String sResourceResult = isLocalResourceUrl(sUrl);
			if (sResourceResult != null) {
				// This is a resource
				aimg = getResourceImage(sUrl, width, height);
			}
		}
		return aimg;
	}

	public void setOurBackground(Context appCtx, ListView cMenu, BitmapDrawable bmd) 
	{
		mWatermark = new Watermark(bmd);
		mWatermark.setContext(appCtx);
		cMenu.setBackgroundDrawable(mWatermark);
	}
	
	private Watermark mWatermark;
	
	private class DrawView extends View
	{	
		private Paint mPaintCurrent;
		private boolean m_bFixedFont = false;
		
		@Override
		public CharSequence getContentDescription()
		{
			CharSequence sequence;
			if (midlet.rowHints == null || midlet.gVars.HideImages()) {
				String rowText = m_arKeyPhrases[position];
				sequence = getTextLabel(position, rowText);
			} else {
				StringBuffer sb = new StringBuffer();
				for (int iRow = 0; iRow < midlet.rowHints.length; iRow++) {
					CharSequence sLabel = getThisRowLabel(midlet.rowHints[iRow], position);
					if (sLabel != null && sLabel.length() > 0) {
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(sLabel);
					}
				}			
				sequence = sb.toString();
			}
			return sequence;
		}
		
		static final int C_BLANK_BAR_SIZE = 2;
		static final int C_INTERLINE_SPACING = 1;
		static final int TOP_OFFSET_HINT = 4;
		static final int LEFT_OFFSET_HINT = 8;
		static final int TOP_OFFSET_NO_HINT = 4;
		static final int LEFT_OFFSET_NO_HINT = 8;
		
		private int position = -1;
		private Paint mPaint;
		private int m_mWidthNormal;
		
		private Paint mPaintBold;
		private int m_mWidthBold;
		
		public DrawView(Context context)
		{
			super(context);
			
			float scale = context.getResources().getDisplayMetrics().density;
			mPaint = new Paint();
	        mPaint.setTextSize((int)(16 * scale + 0.5f));
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(mTypeface);
            m_mWidthNormal = getAdvance(mPaint, "m");
            
            mPaintBold = new Paint(mPaint);
            mPaintBold.setTypeface(mTypefaceBold);
			m_mWidthBold = getAdvance(mPaintBold, "m");
            
            setMinimumHeight(30);
		}
		
		public void setPosition(int pos)
		{
			position = pos;
			requestLayout();
		}
		
		private int getAdvance(Paint f, String s)
		{
			int i;
			if (m_bFixedFont) {
				int m;
				if (f == mPaintBold) {
					m = m_mWidthBold;
				} else {
					m = m_mWidthNormal;
				}
				i = s.length() * m;
			} else {
				Rect r = new Rect();
				f.getTextBounds(s, 0, s.length(), r);
				i = r.right;
			}			
			return i;
		}
		
		private void drawText(Canvas g, String s, int x, int y)
		{
			float yoff;
		    yoff = -mPaintCurrent.ascent();
			if (m_bFixedFont) {
				for (int i=0; i<s.length(); i++) {
					g.drawText(s.substring(i, 1), x, y + yoff, mPaintCurrent);
					x += m_mWidthNormal;
				}
			} else {
				g.drawText(s, x, y + yoff, mPaintCurrent);
			}
		}
		
		// hAlign bits: 1 = left, 2 = center, 4 = right
		private int getMyX(int x, int adv, int width, int hAlign)
		{
			if ((hAlign & 1) == 1) {
			} else {
				if ((hAlign & 4) == 4) {
					x += width - adv;
				} else if ((hAlign & 2) == 2) {
			        int diff = width - adv;
			        if (diff > 0) {
			        	x += diff/2;
			        }
				}
			}
	    	return x;
		}

		// Font style bits: 0x40 = bold, 0x80 = italic, 0x100 = underline, 0x200 = normal
		private int sizeWithFont(int _mainIx, boolean bold, String psz, double _fontPercent, int _xpos, int _ypos, int maxWidth, ParenNode pnFont, int ixMarginOffset)
		{
		    StringTokenizer st = new StringTokenizer(psz);
		    StringBuffer sb = new StringBuffer();
		    Paint font;
		    String nextword;
		    int adv;
		    int lineCount = 0;
			int hAlign = DecorNode.getHAlignVal(pnFont);
			int iFontStyle = 0;

	    	if (pnFont != null) {
				if (DecorNode.findChildNode(pnFont, "bold") != null) {
					iFontStyle |= DecorNode.FONT_MASK_STYLE_BOLD;
				}
				if (DecorNode.findChildNode(pnFont, "italic") != null) {
					iFontStyle |= DecorNode.FONT_MASK_STYLE_ITALIC;
				}
				if (DecorNode.findChildNode(pnFont, "underline") != null) {
					iFontStyle |= DecorNode.FONT_MASK_STYLE_UNDERLINED;
				}
				if (DecorNode.findChildNode(pnFont, "normal") != null) {
					iFontStyle |= DecorNode.FONT_MASK_STYLE_PLAIN;
				}
				if (iFontStyle == 0) {
					if (bold) {
						iFontStyle = DecorNode.FONT_MASK_STYLE_BOLD;
					} else {
						iFontStyle = DecorNode.FONT_MASK_STYLE_PLAIN;
					}
				}
	    	} else {
				if (bold) {
					iFontStyle = DecorNode.FONT_MASK_STYLE_BOLD;
				} else {
					iFontStyle = DecorNode.FONT_MASK_STYLE_PLAIN;
				}
	    	}
		    
	    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_BOLD) == DecorNode.FONT_MASK_STYLE_BOLD) {
		    	if (_fontPercent == 100.0 && (iFontStyle & 0x1c0) == DecorNode.FONT_MASK_STYLE_BOLD) {
		    		font = mPaintBold;
		    	} else {
			    	font = new Paint(mPaintBold);
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_ITALIC) == DecorNode.FONT_MASK_STYLE_ITALIC) {
			    		font.setTypeface(mTypefaceBoldItalic);
			    	} else {
			    		font.setTypeface(mTypefaceBold);
			    	}
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_UNDERLINED) == DecorNode.FONT_MASK_STYLE_UNDERLINED) {
			    		font.setUnderlineText(true);
			    	}
			    	font.setTextSize((float)((mPaintBold.getTextSize()*_fontPercent)/100.0));
		    	}
		    } else {
		    	if (_fontPercent == 100.0 && (iFontStyle & 0x380) == DecorNode.FONT_MASK_STYLE_PLAIN) {
		    		font = mPaint;
		    	} else {
			    	font = new Paint(mPaint);
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_ITALIC) == DecorNode.FONT_MASK_STYLE_ITALIC) {
			    		font.setTypeface(mTypefaceItalic);
			    	} else {
			    		font.setTypeface(mTypeface);
			    	}
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_UNDERLINED) == DecorNode.FONT_MASK_STYLE_UNDERLINED) {
			    		font.setUnderlineText(true);
			    	}
			    	font.setTextSize((float)((mPaint.getTextSize()*_fontPercent)/100.0));
		    	}
		    }
		    
		    int fHeight = (int)(font.descent() - font.ascent());
		    boolean bCheckControlChar = true;
	    	boolean bHaveControlChar = false;
	    	int indent = 0;
	    	int tabIndent = getAdvance(font, "    ");
	    	int controlCharIndent = 0;
		    while (st.hasMoreTokens()) {
		    	nextword = st.nextToken();
		    	if (bCheckControlChar) {
		    		if (nextword.length() > 0) {
		    			char c = nextword.charAt(0);
		    			if (c == '\u00b7' || c == '\u000f') {
		    				bHaveControlChar = true;
		    				indent = 0;
		    				if (c == '\u00b7') {
		    					controlCharIndent = getAdvance(font, Character.toString('\u00b7'));
		    					if (nextword.length() == 1) {
		    						controlCharIndent += getAdvance(font, " ");
		    					}
		    				} else if (c == '\u000f') {
		    					controlCharIndent = 0;
		    					for (int ic = 0; nextword.length() > ic && nextword.charAt(ic) == '\u000f'; ic++) {
		    						controlCharIndent += tabIndent;
		    					}
		    				}
		    			}
		    		}
		    		bCheckControlChar = false;
		    	}
		        String sThisText = sb.toString();
		        adv = getAdvance(font, sThisText+nextword);
		        if (adv <= maxWidth-indent) {
		            sb.append(nextword);
		            if (st.newlineSeparator()) {
		            	sThisText = sb.toString();
					    int myX = getMyX(_xpos+indent, adv, maxWidth-indent, hAlign);
				        TextRow textRow = new TextRow(iFontStyle, _fontPercent, myX, _ypos, sThisText, ixMarginOffset, fHeight);
				        m_arTextRows.get(_mainIx).add(textRow);
				        _ypos += fHeight + C_INTERLINE_SPACING;
				        lineCount++;
				        sb = new StringBuffer();
				        bCheckControlChar = true;
				        indent = 0;
		            }
		        } else {
		            if (sb.length() == 0) {
		        	    adv = getAdvance(font, nextword);
					    int myX = getMyX(_xpos+indent, adv, maxWidth-indent, hAlign);
					    if (bHaveControlChar && indent == 0) {
					    	indent = controlCharIndent;
					    }
				        TextRow textRow = new TextRow(iFontStyle, _fontPercent, myX, _ypos, nextword, ixMarginOffset, fHeight);
				        m_arTextRows.get(_mainIx).add(textRow);
				        _ypos += fHeight + C_INTERLINE_SPACING;
				        lineCount++;
		            } else {
		        	    adv = getAdvance(font, sThisText);
					    int myX = getMyX(_xpos+indent, adv, maxWidth-indent, hAlign);
					    if (bHaveControlChar && indent == 0) {
					    	indent = controlCharIndent;
					    }
				        TextRow textRow = new TextRow(iFontStyle, _fontPercent, myX, _ypos, sThisText, ixMarginOffset, fHeight);
				        m_arTextRows.get(_mainIx).add(textRow);
				        _ypos += fHeight + C_INTERLINE_SPACING;
				        lineCount++;
		                
				        if (st.newlineSeparator()) {
				        	sThisText = sb.toString();
						    adv = getAdvance(font, sThisText);
						    myX = getMyX(_xpos+indent, adv, maxWidth-indent, hAlign);
					        TextRow textRow2 = new TextRow(iFontStyle, _fontPercent, myX, _ypos, sThisText, ixMarginOffset, fHeight);
					        m_arTextRows.get(_mainIx).add(textRow2);
					        _ypos += fHeight + C_INTERLINE_SPACING;
					        lineCount++;
					        sb = new StringBuffer();
					        bCheckControlChar = true;
					        indent = 0;
				        } else {		                
				        	sb = new StringBuffer(nextword.trim());
				        }
		            }
		        }
		    }
	        if (sb.length() > 0) {
	        	String sThisText = sb.toString();
			    int adv2 = getAdvance(font, sThisText);
			    int myX = getMyX(_xpos+indent, adv2, maxWidth-indent, hAlign);
		        TextRow textRow = new TextRow(iFontStyle, _fontPercent, myX, _ypos, sThisText, ixMarginOffset, fHeight);
		        m_arTextRows.get(_mainIx).add(textRow);
		        
		        lineCount++;
	        }
	    	return lineCount > 0 ? (lineCount * fHeight)+((lineCount-1) * C_INTERLINE_SPACING) : 0;
		}

		private int getLineHeight(int _mainIx, String psz, int _ix, int _xpos, int _ypos, int _width, double _fontPercent, ParenNode pnFont, int ixMarginOffset)
		{
    		return sizeWithFont(_mainIx, m_bOverrideFont?false:_ix==0, psz, _fontPercent, _xpos, _ypos, _width, pnFont, ixMarginOffset);
		}
		
		private int getSubLineHeightWithSubIndex(int iRow, int ixColumn, int ixSub, int _xpos, int _ypos, int _width, double _fontPercent, ParenNode pnFont, int ixMarginOffset)
		{
			if (iRow >= 0 && iRow < m_arKeyPhrases.length &&
					ixColumn >= 0 && ixColumn < m_arColumns[iRow].length) {
				String [] lines = BPSocket.split(m_arColumns[iRow][ixColumn], '|');
				if (ixSub < lines.length) {
					int lineHeight = getLineHeight(iRow, lines[ixSub], ixSub, _xpos, _ypos, _width, _fontPercent, pnFont, ixMarginOffset);
					if (lineHeight == 0 && ixSub > 0) {
						lineHeight = getLineHeight(iRow, " ", ixSub, _xpos, _ypos, _width, _fontPercent, pnFont, ixMarginOffset);
					}
					return lineHeight;
				}
			}
			return 0;
		}

		private int getSubLineHeightFromSubIndex(int iRow, int ixColumn, int ixSub, int _xpos, int _ypos, int _width, double _fontPercent, ParenNode pnFont, int ixMarginOffset)
		{
			int totalHeight = 0;
			if (iRow >= 0 && iRow < m_arKeyPhrases.length &&
					ixColumn >= 0 && ixColumn < m_arColumns[iRow].length) {
				String [] lines = BPSocket.split(m_arColumns[iRow][ixColumn], '|');
				while (ixSub < lines.length) {
					int height = getLineHeight(iRow, lines[ixSub], ixSub, _xpos, _ypos, _width, _fontPercent, pnFont, ixMarginOffset);
					if (height == 0 && ixSub > 0) {
						height = getLineHeight(iRow, " ", ixSub, _xpos, _ypos, _width, _fontPercent, pnFont, ixMarginOffset);
					}
					totalHeight += height;
					_ypos += height;
	                ixSub++;
	                if (ixSub < lines.length) {
	                	_ypos += TOP_SUB_OFFSET;
	                	totalHeight += TOP_SUB_OFFSET;
	                }
				}
			}
			return totalHeight;
		}

		private int getTextheight(int _mainIx, String rowText, int _xpos, int _ypos, int _width, XYRect _margins, int ixMarginOffset)
		{
			
			int totalHeight = 0;
			
			if (_width < _margins.x + _margins.width) {
				totalHeight = 0;
			} else {
				_ypos += _margins.y;
				_xpos += _margins.x;
				_width -= (_margins.x + _margins.width);
				
                String [] lines = BPSocket.split(rowText, '|');
	            for (int ix = 0; ix < lines.length; ix++) {
	            	int height;
	        		height = getLineHeight(_mainIx, lines[ix], ix, _xpos, _ypos, _width, 100.0, (ParenNode)null, 0);
	        		if (height == 0 && ix > 0) {
	        			height = getLineHeight(_mainIx, " ", ix, _xpos, _ypos, _width, 100.0, (ParenNode)null, 0);
	        		}
	                _ypos += height;
	                totalHeight += height;
	            }
	            if (totalHeight > 0) {
		            totalHeight += _margins.y + _margins.height;
	            }
			}
	        
			return totalHeight;

		}

		private int getFitTextheight(int _mainIx, String rowText, int _xpos, int _ypos, int _width, double _fontPercent, ParenNode pnFont, int ixMarginOffset)
		{
			int totalHeight = 0;
			
		    String [] lines = BPSocket.split(rowText, '|');
	    	for (int ix = 0; ix < lines.length; ix++) {
	        	int height;
				height = getLineHeight(_mainIx, lines[ix], ix, _xpos, _ypos, _width, _fontPercent, pnFont, ixMarginOffset);
				if (height == 0 && ix > 0) {
					height = getLineHeight(_mainIx, " ", ix, _xpos, _ypos, _width, _fontPercent, pnFont, ixMarginOffset);
				}
		        _ypos += height;
		    	totalHeight += height;
		    }  
	        
			return totalHeight;
		}

		private CharSequence getTextLabel(int _mainIx, String rowText)
		{
			StringBuffer sb = new StringBuffer();
			String [] lines = BPSocket.split(rowText, '|');
	    	for (int ix = 0; ix < lines.length; ix++) {
	    		if (lines[ix].length() > 0) {
		    		if (sb.length() > 0) {
		    			sb.append(" ");
		    		}
		    		sb.append(lines[ix]);
	    		}
		    }  
	        
			return sb.toString();
		}
		
		private CharSequence getSubLineLabelWithSubIndex(int iRow, int ixColumn, int ixSub)
		{
			if (iRow >= 0 && iRow < m_arKeyPhrases.length &&
					ixColumn >= 0 && ixColumn < m_arColumns[iRow].length) {
				String [] lines = BPSocket.split(m_arColumns[iRow][ixColumn], '|');
				if (ixSub < lines.length && lines[ixSub].length() > 0) {
					return lines[ixSub];
				}
			}
			return null;
		}
		
		private CharSequence getSubLineLabelFromSubIndex(int iRow, int ixColumn, int ixSub)
		{
			StringBuffer sb = new StringBuffer();
			if (iRow >= 0 && iRow < m_arKeyPhrases.length &&
					ixColumn >= 0 && ixColumn < m_arColumns[iRow].length) {
				String [] lines = BPSocket.split(m_arColumns[iRow][ixColumn], '|');
				while (ixSub < lines.length) {
					if (lines[ixSub].length() > 0) {
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(lines[ixSub]);
					}
	                ixSub++;
				}
			}
			return sb.toString();
		}
		
		private CharSequence getThisRowLabel(RowHints _rowHint, int _ixRow)
		{
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<_rowHint.columns.length; ++i) {
				ColumnHints col = _rowHint.columns[i];
				String itemId = col.item;
				
				if (itemId.indexOf('I') == -1) { // Skip Images
					int itemNo = 0;
					if (itemId.length() >= 2 && itemId.charAt(0) == '$') {
						CharSequence tempLabel = null;
						int k;  
						for (k=1; k<itemId.length(); k++) {
							if( Character.isDigit(itemId.charAt(k)) ) {
								itemNo *= 10;
								itemNo += itemId.charAt(k)-'0';
							} else {
								break;
							}
						}
						
						if (k < itemId.length()) {
							if (itemId.charAt(k) == '[') {
								int ino = 0;
								k++;
								for (; k<itemId.length(); k++) {
									if( Character.isDigit(itemId.charAt(k)) ) {
										ino *= 10;
										ino += itemId.charAt(k)-'0';
									} else {
										break;
									}
								}
								if (k < itemId.length()) {
									if (itemId.charAt(k) == ']') {
										tempLabel = getSubLineLabelWithSubIndex(_ixRow, itemNo-1, ino);
									} else if (itemId.charAt(k) == '*') {
										k++;
										if (k < itemId.length() && itemId.charAt(k) == ']') {
											tempLabel = getSubLineLabelFromSubIndex(_ixRow, itemNo-1, ino);
										}
									}
								}
							}
						} else {
							if (itemNo > 0) {
								itemNo--; // Subtract 1 as index is sent from base 1
								if (m_arColumns[_ixRow].length > itemNo) {
									tempLabel = getSubLineLabelFromSubIndex(_ixRow, itemNo, 0);
								}
							}
						}
						if (tempLabel != null && tempLabel.length() > 0) {
							if (sb.length() > 0) {
								sb.append(",");
								sb.append(" ");
							}
							sb.append(tempLabel);
						}
					}
				}
			}
			return sb.toString();
		}
		
		private int getThisRowHeight(RowHints _rowHint, int _ixColTotal, int _ixRow, int _xpos, int _ypos, int _maxWidth, int iSubLine)
		{
			int maxHeight = 0;
			int xoffset = 0;
			int i;
			XYRect thisDest = new XYRect();
			boolean bHasAccessory = HasAccessory(_ixRow);
			int myMaxWidth;
			
			double rowWidthMultiplier = getRowWidthMultiplier(_rowHint, _ixRow, _maxWidth);
			m_arRowWidthMultiplier[_ixRow] = rowWidthMultiplier;

			int ixSubLineWidths = (m_arRowHintsTotalColumns * _ixRow) + _ixColTotal;
			int ixMarginOffset = _ixColTotal;
			for (i=0; i<_rowHint.columns.length; ++i) {
				myMaxWidth = _maxWidth;
				int marginTop = 0;
				int marginLeft = 0;
				int marginBottom = 0;
				int marginRight = 0;
				int height = 0;
				int fullWidth = 0;
				ColumnHints col = _rowHint.columns[i];
				ParenNode pnLayout;
				DecorNode decorNode = col.dNode;
				boolean bHoldWidth = false;
				ParenNode fontNode = null;
				if (decorNode != null) {
					if (!bHasAccessory) {
						pnLayout = decorNode.nodeHasTag("layout", "chevron");
						if (pnLayout != null) {
							myMaxWidth = _maxWidth - (m_bulletWidth);
						}
					}
					fontNode = decorNode.findChildNode("font");
					if (decorNode.nodeHasTag("layout", "nocompress") != null) {
						bHoldWidth = true;
					}
				}
				
				
				int vAlign = DecorNode.getVAlignVal(fontNode);
				int hAlign = DecorNode.getHAlignVal(fontNode);
				
				// Font
				double fontMultiplier = col.fontPercent;
				if (fontMultiplier == 0.0) {
					fontMultiplier = 100.0;
				}
				
				int width = (int)((double)myMaxWidth * col.widthPercent * rowWidthMultiplier);
				if (width > 0) {
					int myPotentialFixedWidth = 0;
					width = (int)(((double)myMaxWidth * col.widthPercent * rowWidthMultiplier) / 100.0);
					if (decorNode != null) {
						int myFixedPixels = decorNode.widthInPixels();
						if (myFixedPixels != Integer.MAX_VALUE) {
							myPotentialFixedWidth = myFixedPixels;
						}
					}
					boolean bLineHeightCalc = true;
					fullWidth = width;
					thisDest.x = _xpos;
					thisDest.y = _ypos;
					thisDest.x += xoffset;
					thisDest.width = width;
					String itemId = col.item;
					if (itemId.indexOf('I') != -1) {
						int k;
						int itemNo = 0;
						for (k=1; k<itemId.length(); k++) {
							if( Character.isDigit(itemId.charAt(k)) ) {
								itemNo *= 10;
								itemNo += itemId.charAt(k)-'0';
							} else {
								break;
							}
						}
						String imgUrl = midlet.getImageUrl(itemNo, m_arColumns[_ixRow]);
						if ((imgUrl != null && imgUrl.length() > 0) || bHoldWidth) {
							if (CMenuAdapter.this.midlet.gVars.HideImages() && !bHoldWidth) {
								fullWidth = 0;
								height = 0;
								bLineHeightCalc = false;
							} else {
								bLineHeightCalc = false;
								if (myPotentialFixedWidth > 0) {
									width = myPotentialFixedWidth;
									fullWidth = myPotentialFixedWidth;
									thisDest.width = width;
								}
								thisDest.height = _rowHint.minHeight;
								if (decorNode != null) {
									if (decorNode.hasMarginTop()) {
										marginTop = decorNode.getMarginTop();
									}
									if (decorNode.hasMarginBottom()) {
										marginBottom = decorNode.getMarginBottom();
									}
									if (decorNode.hasMarginLeft()) {
										marginLeft = decorNode.getMarginLeft();
									}
									if (decorNode.hasMarginRight()) {
										marginRight = decorNode.getMarginRight();
									}
									if (thisDest.width > marginLeft + marginRight) {
										thisDest.width -= marginLeft + marginRight;
										thisDest.x += marginLeft;
									}
									if (thisDest.height > marginTop + marginBottom) {
										thisDest.height -= marginTop + marginBottom;
										thisDest.y += marginTop;
									}
								}
								m_arMarginsTop[ixMarginOffset] = marginTop;
								m_arMarginsBottom[ixMarginOffset] = marginBottom;
								m_arVAlign[ixMarginOffset] = vAlign;
								if (imgUrl != null && imgUrl.length() > 0) {
									ImageRow imgRow = new ImageRow(imgUrl, thisDest, _rowHint.minHeight, iSubLine, vAlign, hAlign, ixMarginOffset);
									m_arImageRows.get(_ixRow).add(imgRow);
								}
								height = _rowHint.minHeight;
							}
						} else {
							fullWidth = 0;
							height = 0;
							bLineHeightCalc = false;
						}
					}
					
					if (bLineHeightCalc) {
						if (myPotentialFixedWidth > 0) {
							width = myPotentialFixedWidth;
							fullWidth = myPotentialFixedWidth;
							thisDest.width = width;
						}
						marginTop = TOP_OFFSET_HINT;
						marginBottom = TOP_OFFSET_HINT;
						marginLeft = LEFT_OFFSET_NO_HINT;
						marginRight = LEFT_OFFSET_NO_HINT;
						if (decorNode != null) {
							if (decorNode.hasMarginTop()) {
								marginTop = decorNode.getMarginTop();
							}
							if (decorNode.hasMarginBottom()) {
								marginBottom = decorNode.getMarginBottom();
							}
							if (decorNode.hasMarginLeft()) {
								marginLeft = decorNode.getMarginLeft();
							}
							if (decorNode.hasMarginRight()) {
								marginRight = decorNode.getMarginRight();
							}
						}
						
						if (thisDest.width > marginLeft + marginRight) {
							thisDest.width -= marginLeft + marginRight;
							thisDest.x += marginLeft;
						}
						
						m_arMarginsTop[ixMarginOffset] = marginTop;
						m_arMarginsBottom[ixMarginOffset] = marginBottom;
						m_arVAlign[ixMarginOffset] = vAlign;
						
						int k;
						int ino = 0;
						int itemNo = 0;
						if (itemId.length() >= 2 && itemId.charAt(0) == '$') {
							for (k=1; k<itemId.length(); k++) {
								if( Character.isDigit(itemId.charAt(k)) ) {
									itemNo *= 10;
									itemNo += itemId.charAt(k)-'0';
								} else {
									break;
								}
							}
							if (k < itemId.length()) {
								if (itemId.charAt(k) == '[') {
									ino = 0;
									k++;
									for (; k<itemId.length(); k++) {
										if( Character.isDigit(itemId.charAt(k)) ) {
											ino *= 10;
											ino += itemId.charAt(k)-'0';
										} else {
											break;
										}
									}
									if (k < itemId.length()) {
										if (itemId.charAt(k) == ']') {
											int tempHeight;
											tempHeight = getSubLineHeightWithSubIndex(_ixRow, itemNo-1, ino, thisDest.x, thisDest.y, thisDest.width, fontMultiplier, fontNode, ixMarginOffset);
											if (tempHeight > 0) {
												height = tempHeight + marginTop + marginBottom;
											}
										} else if (itemId.charAt(k) == '*') {
											k++;
											if (k < itemId.length() && itemId.charAt(k) == ']') {
												int tempHeight;
												tempHeight = getSubLineHeightFromSubIndex(_ixRow, itemNo-1, ino, thisDest.x, thisDest.y, thisDest.width, fontMultiplier, fontNode, ixMarginOffset);
												if (tempHeight > 0) {
													height = tempHeight + marginTop + marginBottom;
												}
											}
										}
									}
								}
							} else {
								if (itemNo > 0) {
									itemNo--; // Subtract 1 as index is sent from base 1
									if (m_arColumns[_ixRow].length > itemNo) {
										int tempHeight = getFitTextheight(_ixRow, m_arColumns[_ixRow][itemNo], thisDest.x, thisDest.y, thisDest.width, fontMultiplier, fontNode, ixMarginOffset);
										if (tempHeight > 0) {
											height = tempHeight + marginTop + marginBottom;
										}
									}
								}
							}
						}						
					}
					
					if (height > maxHeight) {
						maxHeight = height;
					}
				}
				m_arSubLineWidths[ixSubLineWidths] = fullWidth;
				
				xoffset += fullWidth;
				ixSubLineWidths++;
				ixMarginOffset++;
			}
				
			return maxHeight;
		}

		private void quicksortWithMirror(Integer[] a, int lo, int hi, Integer[] mirror)
		{
			int h;
			// lo is the lower index, hi is the upper index
			// of the region of array a that is to be sorted
			int i=lo, j=hi, x=a[(lo+hi)/2].intValue();

			// partition
			do
			{
				while (a[i].intValue()<x) i++;
				while (a[j].intValue()>x) j--;
				if (i<=j)
				{
					h=a[i];
					a[i]=a[j];
					a[j]=h;
					
					h = mirror[i];
					mirror[i] = mirror[j];
					mirror[j] = h;
					
					i++;
					j--;
				}
			} while (i<=j);

			// recursion
			if (lo<j) quicksortWithMirror(a, lo, j, mirror);
			if (i<hi) quicksortWithMirror(a, i, hi, mirror);
		}
		
		// vAlign bits: 0x10 = middle, 0x20 = bottom
		private void adjustVPosition(int i, int tempHeight, int lenTextRows)
		{
			int matchingColumns;
			int ksize = m_arTextRows.get(i).size();
			int lastColumn = -1;
			Integer [] aYs;
			Integer [] aHeights;
			ArrayList<Integer> alistYs = null;
			ArrayList<Integer> alistHeights = null;
			int k;
			for (k=lenTextRows, matchingColumns = 0; k<ksize; k++, matchingColumns++) {
				TextRow tr = m_arTextRows.get(i).get(k);
				if (tr.columnOffset() != lastColumn) {
					// Calculate the VAlign for the column
					if (matchingColumns > 0) {
						int vAlign = m_arVAlign[lastColumn];
						if ((vAlign & 0x10) == 0x10) {
							aYs = alistYs.toArray(new Integer[0]);
							aHeights = alistHeights.toArray(new Integer[0]);
							quicksortWithMirror(aYs, 0, aYs.length-1, aHeights);
							int vTotalHeight = (aYs[aYs.length-1] + aHeights[aYs.length-1] + (aYs.length-1)*C_INTERLINE_SPACING) - aYs[0];
							int vSpan = tempHeight - (m_arMarginsTop[lastColumn] + m_arMarginsBottom[lastColumn]);
							if (vSpan > vTotalHeight) {
								int iadd = (vSpan - vTotalHeight)/2;
								if (iadd > 0) {
									for (int r=k-matchingColumns; r<k; r++) {
										TextRow trAdd = m_arTextRows.get(i).get(r);
										trAdd.addY(iadd);
									}
								}
							}
						} else if ((vAlign & 0x20) == 0x20) {
							aYs = alistYs.toArray(new Integer[0]);
							aHeights = alistHeights.toArray(new Integer[0]);
							quicksortWithMirror(aYs, 0, aYs.length-1, aHeights);
							int vTotalHeight = (aYs[aYs.length-1] + aHeights[aYs.length-1] + (aYs.length-1)*C_INTERLINE_SPACING) - aYs[0];
							int iadd = tempHeight - m_arMarginsBottom[lastColumn] - vTotalHeight - m_arMarginsTop[lastColumn];
							for (int r=k-matchingColumns; r<k; r++) {
								TextRow trAdd = m_arTextRows.get(i).get(r);
								trAdd.addY(iadd);
							}
						}
					}
					// New column....set up multimapping and restart
					matchingColumns = 0;
					lastColumn = tr.columnOffset();
					alistYs = new ArrayList<Integer>();
					alistHeights = new ArrayList<Integer>();
					alistHeights.add(tr.height());
					alistYs.add(tr.y());
					continue;
				}
				if (alistYs.contains(tr.y()) == false) {
					alistYs.add(tr.y());
					alistHeights.add(tr.height());
				}				
			}
			// Calculate the VAlign for the column
			if (matchingColumns > 0)
			{
				int vAlign = m_arVAlign[lastColumn];
				if ((vAlign & 0x10) == 0x10) {
					aYs = alistYs.toArray(new Integer[0]);
					aHeights = alistHeights.toArray(new Integer[0]);
					quicksortWithMirror(aYs, 0, aYs.length-1, aHeights);
					int vTotalHeight = (aYs[aYs.length-1] + aHeights[aYs.length-1] + (aYs.length-1)*C_INTERLINE_SPACING) - aYs[0];
					int vSpan = tempHeight - (m_arMarginsTop[lastColumn] + m_arMarginsBottom[lastColumn]);
					if (vSpan > vTotalHeight) {
						int iadd = (vSpan - vTotalHeight)/2;
						if (iadd > 0) {
							for (int r=k-matchingColumns; r<k; r++) {
								TextRow trAdd = m_arTextRows.get(i).get(r);
								trAdd.addY(iadd);
							}
						}
					}
				} else if ((vAlign & 0x20) == 0x20) {
					aYs = alistYs.toArray(new Integer[0]);
					aHeights = alistHeights.toArray(new Integer[0]);
					quicksortWithMirror(aYs, 0, aYs.length-1, aHeights);
					int vTotalHeight = (aYs[aYs.length-1] + aHeights[aYs.length-1] + (aYs.length-1)*C_INTERLINE_SPACING) - aYs[0];
					int iadd = tempHeight - m_arMarginsBottom[lastColumn] - vTotalHeight - m_arMarginsTop[lastColumn];
					for (int r=k-matchingColumns; r<k; r++) {
						TextRow trAdd = m_arTextRows.get(i).get(r);
						trAdd.addY(iadd);
					}
				}
			}
		}
		
		private void calcLine(int width)
		{
			if (m_loadedImages == false)
			{
				XYRect margins = new XYRect(LEFT_OFFSET_NO_HINT, TOP_OFFSET_NO_HINT, LEFT_OFFSET_NO_HINT, TOP_OFFSET_NO_HINT);

				if (m_decorNodeItem != null) {
					if (m_decorNodeItem.hasMarginTop()) {
						margins.y = m_decorNodeItem.getMarginTop();
					}
					if (m_decorNodeItem.hasMarginBottom()) {
						margins.height = m_decorNodeItem.getMarginBottom();
					}
					if (m_decorNodeItem.hasMarginLeft()) {
						margins.x = m_decorNodeItem.getMarginLeft();
					}
					if (m_decorNodeItem.hasMarginRight()) {
						margins.width = m_decorNodeItem.getMarginRight();
					}
				}
				int position;
				int iSubLine = 0;
				
				for (position=0; position<m_arKeyPhrases.length; position++) {
					int maxWidth;
					
					if (HasAccessory(position) == false) {
						maxWidth = width;
					} else {
						maxWidth = width-(m_bulletWidth)-6;
					}
						
					m_bOverrideFont = false;
					
			        int ypos = 0;
			        int xpos = 0;
			        int height;
			        if (midlet.rowHints == null || midlet.gVars.HideImages()) {
						String rowText = m_arKeyPhrases[position];
						m_bOverrideFont = !m_bPipes;
						height = getTextheight(position, rowText, xpos, ypos, maxWidth, margins, 0);
			        } else {
			        	height = 0;
				        int ixColTotal = 0;
				        for (int iRow = 0, lenTextRows = 0; iRow < midlet.rowHints.length; iRow++) {
				        	int tempHeight = getThisRowHeight(midlet.rowHints[iRow], ixColTotal, position, xpos, ypos, maxWidth, iSubLine);
				        	m_arSubLines[iSubLine] = tempHeight;
				        	if (tempHeight > 0) {
				        		adjustVPosition(position, tempHeight, lenTextRows);
				        	}
				        	lenTextRows = m_arTextRows.get(position).size();
				        	iSubLine++;
				        	ixColTotal += midlet.rowHints[iRow].columns.length;
				        	ypos += tempHeight;
				        	height += tempHeight;
				        }
			        }
			        
			        m_arLinesOffset[position] = 0;
			        if (height != 0 && height < _touchHeight) {
			        	m_arLinesOffset[position] = (_touchHeight - height)/2;
			        	height = _touchHeight;
			        }
			        if (height == 0) {
			        	height = 2;
			        }
			        m_arLines[position] = height;
				}
				loadAllImages();
				m_loadedImages = true;
			}
			
			Method setContentDescrMethod = null;
			try {
				setContentDescrMethod = this.getClass().getMethod("setContentDescription",CharSequence.class);
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
			if (setContentDescrMethod != null) {
				try {
					setContentDescrMethod.invoke(this, getContentDescription());
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
		
		private void hideIME()
		{
			try {
			    Object t = getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    if (t != null) {
				    Class c = t.getClass();
				    Method m = c.getMethod("hideSoftInputFromWindow", android.os.IBinder.class, int.class);
				    m.invoke(t, getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
				if (HasBlueChevron(position)) {
			   	 	if (event.getX() > (getWidth()-(m_bulletWidth + 6))) {
			   	 		if(event.getAction() == MotionEvent.ACTION_UP){
			   	 			accessoryTapped(position, false, false);
			   	 		}
			   	 		return true;
		   			}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideIME();
				}
			}
			return false;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = measureWidth(widthMeasureSpec);
			calcLine(width);
			int height = measureHeight(heightMeasureSpec, width);
			
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
		}
		
		
		private void drawTextRow(Canvas g, TextRow tr, int _xpos, int _ypos)
		{
		    Paint font;
		    int iFontStyle = tr.fontStyle();
			
	    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_BOLD) == DecorNode.FONT_MASK_STYLE_BOLD) {
		    	if (tr.fontPercent() == 100.0 && (iFontStyle & 0x1c0) == DecorNode.FONT_MASK_STYLE_BOLD) {
		    		font = mPaintBold;
		    	} else {
			    	font = new Paint(mPaintBold);
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_ITALIC) == DecorNode.FONT_MASK_STYLE_ITALIC) {
			    		font.setTypeface(mTypefaceBoldItalic);
			    	} else {
			    		font.setTypeface(mTypefaceBold);
			    	}
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_UNDERLINED) == DecorNode.FONT_MASK_STYLE_UNDERLINED) {
			    		font.setUnderlineText(true);
			    	}
			    	font.setTextSize((float)((mPaintBold.getTextSize()*tr.fontPercent())/100.0));
		    	}
		    } else {
		    	if (tr.fontPercent() == 100.0 && (iFontStyle & 0x380) == DecorNode.FONT_MASK_STYLE_PLAIN) {
		    		font = mPaint;
		    	} else {
			    	font = new Paint(mPaint);
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_ITALIC) == DecorNode.FONT_MASK_STYLE_ITALIC) {
			    		font.setTypeface(mTypefaceItalic);
			    	} else {
			    		font.setTypeface(mTypeface);
			    	}
			    	if ((iFontStyle & DecorNode.FONT_MASK_STYLE_UNDERLINED) == DecorNode.FONT_MASK_STYLE_UNDERLINED) {
			    		font.setUnderlineText(true);
			    	}
			    	font.setTextSize((float)((mPaint.getTextSize()*tr.fontPercent())/100.0));
		    	}
		    }

		    int ixMarginOffset = tr.columnOffset();
			int y = tr.y() + _ypos + m_arMarginsTop[ixMarginOffset];
			
		    mPaintCurrent = font;
		   		    
			drawText(g, tr.text(), tr.x() + _xpos, y);
		}

		private void showImage(Canvas g, Bitmap b, XYRect rcDest)
		{
			if (b != null) {
				int xpos = rcDest.x;
				int ypos = rcDest.y;
				if (b.getWidth() < rcDest.width) {
					xpos = rcDest.x + (rcDest.width - b.getWidth())/2;
				}
				g.drawBitmap(b, xpos, ypos, mPaintCurrent);
			}
		}
		
		private void showImageNoImage(Canvas g, XYRect rcDest)
		{
	        mPaintCurrent = mPaint;
	        int rgb = mPaintCurrent.getColor();
	        mPaintCurrent.setColor(0xFFb0b0b0);
	    	
	        g.drawRect(rcDest.x, rcDest.y, rcDest.x + rcDest.width, rcDest.y+ rcDest.height, mPaintCurrent);
	    	g.drawLine(rcDest.x, rcDest.y, rcDest.x + rcDest.width, rcDest.y+ rcDest.height, mPaintCurrent);
	    	g.drawLine(rcDest.x, rcDest.y + rcDest.height, rcDest.x + rcDest.width, rcDest.y, mPaintCurrent);
	    	
	    	mPaintCurrent.setColor(rgb);
		}
		
		private void drawImageRow(Canvas g, ImageRow ir, int _xpos, int _ypos)
		{
			int minHeight = ir.getMinHeight();
			int iSubLine = ir.getSubLine();
			int vAlign = ir.getVAlign();
			int hAlign = ir.getHAlign();
			int rowHeight = m_arSubLines[iSubLine];
			
			XYRect thisDest = ir.copyRect();
			if (thisDest.width > 0 && thisDest.height > 0) {
				// We have this much room...now what is the image going to need?
				thisDest.x += _xpos;
				thisDest.y += _ypos;
				String imgUrl = ir.getUrl();
				String sResourceResult = isLocalResourceUrl(imgUrl);
				if (sResourceResult == null) {
					imgUrl = "-geometry " + thisDest.width + "x" + thisDest.height + "/" + imgUrl;
				}
				AsyncImage aImage = getImageForUrl(imgUrl, thisDest.width, thisDest.height);

				if (aImage != null && !aImage.getWorkInProgress()) {
					if (aImage.image != null) {
						int imgHeight, imgWidth;
						
						imgHeight = aImage.image.getHeight();
						imgWidth = aImage.image.getWidth();
						
						// Vertical?
						if ((vAlign & 0x10) == 0x10) {
							if (minHeight < rowHeight) {
								thisDest.y += (rowHeight - minHeight)/2;
							}
							if (imgHeight < thisDest.height) {
								thisDest.y += (thisDest.height - imgHeight)/2;
							}
						} else if ((vAlign & 0x20) == 0x20) {
							if (minHeight < rowHeight) {
								thisDest.y += (rowHeight - minHeight);
							}
							if (imgHeight < thisDest.height) {
								thisDest.y += (thisDest.height - imgHeight);
							}
						}
						// horizontal
						if ((hAlign & 2) != 2) {
							if ((hAlign & 4) == 4) {
								if (imgWidth < thisDest.width) {
									thisDest.x += (thisDest.width - imgWidth);
									thisDest.width = imgWidth;
								}
							} else if ((hAlign & 1) == 1) {
								if (imgWidth < thisDest.width) {
									thisDest.width = imgWidth;
								}
							}
						}
						showImage(g, aImage.image, thisDest);
					}
				} else {
					if ((vAlign & 0x10) == 0x10) {
						if (rowHeight > minHeight) {
							thisDest.y += (rowHeight - minHeight)/2;
						}
					} else if ((vAlign & 0x20) == 0x20) {
						if (rowHeight > minHeight) {
							thisDest.y += (rowHeight - minHeight);
						}
					}
					// Draw "No Image"
		        	showImageNoImage(g, thisDest);
		 		}
			}
		}
		
		private void drawImageRows(Canvas g, int _mainIx, int _xpos, int _ypos)
		{
			ArrayList<ImageRow> v = m_arImageRows.get(_mainIx);
			if (v != null) {
				for (int i=0; i<v.size(); i++) {
					ImageRow ir = v.get(i);
					drawImageRow(g, ir, _xpos, _ypos);
				}
			}
		}

		private DecorNode getDecorNodeForOffset(int ioffset)
		{
			DecorNode dnRet = null;
			if (midlet.rowHints != null ) {
				for (int iRow = 0; iRow < midlet.rowHints.length; iRow++) {
					if (ioffset < midlet.rowHints[iRow].columns.length) {
						dnRet = midlet.rowHints[iRow].columns[ioffset].dNode;
						break;
					}
					ioffset -= midlet.rowHints[iRow].columns.length;
				}
			}
			return dnRet;
		}
		
		private void drawTextRows(Canvas g, int _mainIx, int _xpos, int _ypos)
		{
			ArrayList<TextRow> v = m_arTextRows.get(_mainIx);
			if (v != null) {
				for (int i=0; i<v.size(); i++) {
					TextRow tr = v.get(i);
					
					DecorNode dnColumn = getDecorNodeForOffset(tr.columnOffset());
					if (dnColumn != null && dnColumn.hasFGColor()) {
						int iv;
						int cold = mPaint.getColor();
							
						iv = dnColumn.getFGColor();
						mPaint.setColor(iv);
						mPaintBold.setColor(iv);
						
						drawTextRow(g, tr, _xpos, _ypos); 
							
						iv = cold;
						mPaint.setColor(iv);
						mPaintBold.setColor(iv);
					} else {
						drawTextRow(g, tr, _xpos, _ypos); 
					}
				}
			}
		}
		
		private void setSelectedFGContext(Paint g)
		{
			int rgbTemp = m_rgbHighlight;
			 // FG_COLOR
	    	 if (m_decorNodeItem != null && m_decorNodeItem.hasSelectedFGColor()) {
	    		 rgbTemp = m_decorNodeItem.getSelectedFGColor();
	    	 }
	    	 g.setColor(rgbTemp);
		}
		
		private void setNormalFGContext(Paint g)
		{
			int iv = m_rgbNormal;
			 // FG_COLOR
	    	 if (m_decorNodeItem != null && m_decorNodeItem.hasFGColor()) {
	    		 iv = m_decorNodeItem.getFGColor();
	    	 }
	    	 g.setColor(iv);
		}

		private void drawBackground(Canvas g)
		{
			Paint.Style psSave = mPaint.getStyle();
			if (HasBackColor(position)) {
				int iv = m_htBackColor.get(position);
				if (!BGraphics.backgroundGradient(g, mPaint, m_decorNodeItem, iv, 0, 0, getWidth(), getHeight())) {
					mPaint.setColor(iv);
					
					mPaint.setStyle(Paint.Style.FILL);
					g.drawRect(0, 0, getWidth(), getHeight(), mPaint);
				}
			} else {
				if (m_decorNodeItem != null) {
					if (m_decorNodeItem.hasBGColor()) {
						int rgbFG = m_decorNodeItem.getBGColor();
						mPaint.setColor(rgbFG);
						mPaint.setStyle(Paint.Style.FILL);
						g.drawRect(0, 0, getWidth(), getHeight(), mPaint);
					} else {
						int iv = m_rgbBackground;
						if (!BGraphics.backgroundGradient(g, mPaint, m_decorNodeItem, iv, 0, 0, getWidth(), getHeight())) {
							BGraphics.backgroundResourceImage(getContext(), g, mPaint, m_decorNodeItem, 0, 0, getWidth(), getHeight());
						}
					}	
		    		if (m_decorNodeItem.hasShape("bg")) {
		    			BGraphics.drawShapes(getContext(), g, mPaint, "bg", m_decorNodeItem, 0, 0, getWidth(), getHeight(), false);
		    		}	    	 
				}
			}
			if (HasForeColor(position)) {
				int iv = m_htForeColor.get(position);
				mPaint.setColor(iv);
			} else {
				setNormalFGContext(mPaint);
			}
			if (isSelected()) {
				setSelectedFGContext(mPaint);
	    	}
			mPaintBold.setColor(mPaint.getColor());
			mPaint.setStyle(psSave);
		}
		
		private void drawBackGroundDecor(Canvas g, int _ixMain, int _xpos, int _ypos, int _maxWidth)
		{
			if (m_arSubLines != null) {
				int iSubLine = _ixMain * midlet.rowHints.length;
				int ixSubLineWidth = (_ixMain * 	m_arRowHintsTotalColumns);
				int _ixRow;
				int xpos;
				int width;
				int ypos = _ypos;
				for (_ixRow = 0; _ixRow < midlet.rowHints.length; _ixRow++) {
					xpos = _xpos;
					int ixColumn;
					RowHints _rowHint = midlet.rowHints[_ixRow];
					int height = m_arSubLines[iSubLine]; 
					for (ixColumn=0; ixColumn<_rowHint.columns.length; ++ixColumn) {
						ColumnHints col = _rowHint.columns[ixColumn];
						DecorNode decorNode = col.dNode;
						width = m_arSubLineWidths[ixSubLineWidth];
						ixSubLineWidth++;
						if (width > 0 && height > 0 && decorNode != null) {
							// Background
					       if (decorNode.hasBGColor()) {
					    	   int rgbOld = mPaint.getColor();
								int iv;
						        iv = decorNode.getBGColor();
								mPaint.setColor(iv);
								mPaint.setStyle(Paint.Style.FILL);
								g.drawRect(xpos, ypos, xpos + width, ypos + height, mPaint);
								mPaint.setColor(rgbOld);
					       } else {
						       int iv = m_rgbBackground;
						       if (HasBackColor(_ixMain)) {
						    	   iv = m_htBackColor.get(_ixMain);
						       }
						       if (!BGraphics.backgroundGradient(g, mPaint, decorNode, iv, xpos, ypos, width, height)) {
						    	   BGraphics.backgroundResourceImage(getContext(), g, mPaint, decorNode, xpos, ypos, width, height);
						       }
					    		if (decorNode.hasShape("bg")) {
					    			int mywidth = width;
					    			BGraphics.drawShapes(getContext(), g, mPaint, "bg", decorNode, xpos, ypos, mywidth, height, false);
					    		}
					       }
						}
						xpos += width;
					}
					iSubLine++;
					ypos += height;
				}
			}
        }
		
	    @Override
		protected void onDraw(final Canvas g)
	    {
	        if (position != -1) 
	        {
	        	int yoffset = m_arLinesOffset[position];
	        	
	    		// Draw highlight or normal BG
				drawBackground(g);
				
		        int _width = getWidth();
		        if (HasAccessory(position)) {
		        	_width -= (m_bulletWidth)+6;
		        }
		        if (!isSelected()) {
		        	drawBackGroundDecor(g, position, 0, yoffset+0, getWidth());
		        }
	        	drawTextRows(g, position, 0, yoffset+0); // Draw the text
				drawImageRows(g, position, 0, yoffset+0); // Draw the images (if any)

				// Chevron accessory
				if (HasChevron(position)) {
					if (m_pImageBullet != null && m_bulletHeight < getHeight()) {
						int ybm = (getHeight()-m_bulletHeight)/2;
						if (m_pImageBulletSelected != null && isSelected()) {
							g.drawBitmap(m_pImageBulletSelected, _width+1, ybm, mPaint);
						} else {
							g.drawBitmap(m_pImageBullet, _width+1, ybm, mPaint);
						}
					}
				} else if (HasBlueChevron(position)) {
					if (m_pImageBlueChevron != null && m_bluechevronHeight < getHeight()) {
						int ybm = (getHeight()-m_bluechevronHeight)/2;
						g.drawBitmap(m_pImageBlueChevron, _width+1, ybm, mPaint);
					}
				}
	        }
	    }
		/**
		 * Determines the width of this view
		 * 
		 * @param measureSpec
		 *            A measureSpec packed into an int
		 * @return The width of the view, honoring constraints from measureSpec
		 */
		private int measureWidth(int measureSpec)
		{
			// we honor what ever is the requested measurement
			return MeasureSpec.getSize(measureSpec);
		}
		
		/**
		 * Determines the height of this view
		 * 
		 * @param measureSpec
		 *            A measureSpec packed into an int
		 * @param width
		 *            the computed width of this view
		 * @return The height of the view, honoring constraints from measureSpec
		 */
		private int measureHeight(int measureSpec, int width)
		{
			int preferred = m_arLines[position];
			return getMeasurement(measureSpec, preferred);
		}
		
		/**
		 * Utility to return a default size. Uses the supplied size if the
		 * MeasureSpec imposed no constraints. Will get larger if allowed by the
		 * MeasureSpec.
		 * 
		 * @param measureSpec
		 *            Measure spec.
		 * @param preferred
		 *            The default size if the view has no pre-set size.
		 * @return The size this view should be.
		 */
		private int getMeasurement(int measureSpec, int preferred)
		{
			int specSize = MeasureSpec.getSize(measureSpec);
			int measurement = 0;

			switch (MeasureSpec.getMode(measureSpec)) {
				case MeasureSpec.EXACTLY:
					// This means the width of this view has been given.
					measurement = specSize;
					break;
				case MeasureSpec.AT_MOST:
					// Take the minimum of the preferred size and what we were told to be.
					measurement = Math.min(preferred, specSize);
					break;
				default:
					measurement = preferred;
					break;
			}

			return measurement;
		}

	}
}
