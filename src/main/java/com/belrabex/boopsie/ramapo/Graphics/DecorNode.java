/*
 * Wraps a parsed parenthesized attribute tree (a ParenNode) that describes a UI element's
 * decoration, and answers queries about it: colors, margins, alignment, width, image URLs, linear
 * gradients and vector shapes. Each query walks the root's direct children and matches tags by
 * lowercased name. Most results are cached on first use, so later calls skip the tree walk. Colors
 * and margins share one int cache keyed by single-bit masks, with one mask for successes and
 * another for failures; gradients and shapes are built once into their own collections. Lengths go
 * through parseUnitsWithValue, which uses the static density and font metrics that setDensity sets
 * for every instance.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.belrabex.boopsie.ramapo.view.BPSocket;

import java.util.Hashtable;
import java.util.Vector;

public class DecorNode
{
	/**
	 * Width of the letter m and the font's line height in pixels, measured by setDensity; fw and
	 * fh units scale by these, so until setDensity runs both are 10.
	 */
	private static float					_m_fw = 10;
	private static float					_m_fh = 10;
	/**
	 * Density factor set by setDensity and shared by all nodes; the unit conversions in
	 * widthInPixels and parseUnitsWithValue multiply by it.
	 */
	private static float					_density = 160.0f;
	/**
	 * Shared Paint, created lazily by setDensity and reused on later calls.
	 */
	private static Paint					_mPaint = null;

	ParenNode								root;
	/**
	 * Cache of parsed int attributes; slot i holds the value for the mask whose only set bit is
	 * bit i, so the eight ATT_MASK bits fill the eight slots.
	 */
	int[]									_iVals;
	private static final int 				ATT_IVAL_SIZE = 8; 
	/**
	 * Bits of attributes parsed successfully; a set bit means the matching _iVals slot holds a
	 * valid value.
	 */
	int										_attIntMask;
	/**
	 * Bits of attributes already looked up without success, so later queries answer false without
	 * walking the tree again.
	 */
	int										_failedIntMask;
	String[]								_sVals; 
	private static final int				ATT_STRING_SIZE = 2; 
	int										_attStringMask;
	int										_failedStringMask;
	/**
	 * Each mask is a single bit whose position is its slot index in _iVals; for example
	 * ATT_MASK_MT 0x10 is bit 4, slot 4.
	 */
	private static final int				ATT_MASK_FG = 0x01;
	private static final int				ATT_MASK_BG = 0x02;
	private static final int				ATT_MASK_SFG = 0x04;
	private static final int				ATT_MASK_SBG = 0x08;
	private static final int				ATT_MASK_MT = 0x10;	// margin top
	private static final int				ATT_MASK_MB = 0x20; // margin bottom
	private static final int				ATT_MASK_MR = 0x40; // margin right
	private static final int				ATT_MASK_ML = 0x80; // margin left
	
	int										_uiType;
	/**
	 * True once setupGradient has scanned the tree, whether or not any gradient was found.
	 */
	boolean									_gradientSetup;
	/**
	 * Valid gradients collected from defs entries; stays null when none were found.
	 */
	Vector<BLinearGradient>					_gradients;

	boolean									_shapeSetup;
	/**
	 * Tags that setupShapes has already processed, so each tag is parsed at most once.
	 */
	Vector<String>							_triedShape;
	/**
	 * Shapes built by setupShapes, keyed by the tag they were found under; the empty tag holds
	 * shapes placed directly under the root.
	 */
	Hashtable<String, Vector<BShape>>		_htShapes;
	Vector<BShape>							_shapes;
	

	/**
	 * Kinds of UI element, stored in _uiType and handed to BImageSpec when images are loaded.
	 */
	public final static int			DECORNODE_TYPE_UNDEFINED = 0;
	public final static int			DECORNODE_TYPE_NAVBAR = 1;
	public final static int			DECORNODE_TYPE_TABLE = 2;
	public final static int			DECORNODE_TYPE_TOOLBAR = 3;
	public final static int			DECORNODE_TYPE_CELL =4;
	public final static int			DECORNODE_TYPE_TOOLBAR_BUTTON =5;
	public final static int			DECORNODE_TYPE_SEPARATOR =6;
	
	/**
	 * Tag names are compared against lowercased node ids, so these constants must stay lowercase
	 * to match anything.
	 */
	private static final String				C_lowercase_cx = "cx";
	private static final String				C_lowercase_cy = "cy";
	public static final String				C_lowercase_cm = "cm";
	private static final String				C_lowercase_rx = "rx";
	private static final String				C_lowercase_ry = "ry";
	private static final String				C_lowercase_r = "r";
	private static final String				C_lowercase_stroke = "stroke";
	private static final String				C_lowercase_x1 = "x1";
	private static final String				C_lowercase_y1 = "y1";
	private static final String				C_lowercase_x2 = "x2";
	private static final String				C_lowercase_y2 = "y2";
	private static final String				C_lowercase_inset = "inset";
	public  static final String				C_lowercase_pixels = "pixels";
	public  static final String				C_lowercase_px = "px";
	public  static final String				C_lowercase_in = "in";
	public  static final String				C_lowercase_fh = "fh";
	public  static final String				C_lowercase_fw = "fw";
	private static final String				C_lowercase_t = "t";
	private static final String				C_lowercase_point = "point";
	private static final String				C_lowercase_pt = "pt";
	public  static final String				C_lowercase_font = "font";
	public  static final String				C_lowercase_label = "label";
	public  static final String				C_lowercase_nocompress = "nocompress";
	public  static final String				C_lowercase_image = "image";
	public  static final String				C_lowercase_url = "url";
	private static final String				C_lowercase_fill = "fill";
	public  static final String				C_lowercase_chevron = "chevron";
	private static final String				C_lowercase_width = "width";
	public  static final String				C_lowercase_height = "height";
	public  static final String				C_lowercase_normal = "normal";
	public  static final String				C_lowercase_bold = "bold";
	public  static final String				C_lowercase_italic = "italic";
	public  static final String				C_lowercase_underline = "underline";
	public  static final String				C_lowercase_type = "type";
	public  static final String				C_lowercase_combo = "combo";
	public  static final String				C_lowercase_true = "true";
	public  static final String				C_lowercase_title = "title";
	private static final String				C_lowercase_x = "x";
	private static final String				C_lowercase_y = "y";
	
	public static final String				C_lowercase_bg = "bg";
	public static final String				C_lowercase_sbg = "sbg";
	private static final String				C_lowercase_b = "b";
	private static final String				C_lowercase_valign = "valign";
	private static final String				C_lowercase_halign = "halign";
	private static final String				C_lowercase_l = "l";
	public static final String				C_lowercase_c = "c";
	public static final String				C_lowercase_mult = "mult";
	public static final String				C_lowercase_alpha = "alpha";
	public static final String				C_lowercase_layout = "layout";
	private static final String				C_lowercase_margin = "margin";
	public static final String				C_lowercase_fit = "fit";
	public static final String				C_lowercase_tile = "tile";
	
	/**
	 * Alignment bits returned by getHAlignVal and getVAlignVal; horizontal and vertical bits do
	 * not overlap, so a caller can OR both results into one value.
	 */
	public static final int					ALIGN_MASK_NONE = 0;
	public static final int					ALIGN_MASK_LEFT = 0x01;
	public static final int					ALIGN_MASK_HCENTER = 0x02;
	public static final int					ALIGN_MASK_RIGHT = 0x04;
	public static final int					ALIGN_MASK_TOP = 0x08;
	public static final int					ALIGN_MASK_VCENTER = 0x10;
	public static final int					ALIGN_MASK_BOTTOM = 0x20;
	
	/**
	 * Font style bits start above all the alignment bits, so both kinds can share one int without
	 * overlap.
	 */
	public static final int	FONT_MASK_STYLE_PLAIN = 0x200;
	public static final int	FONT_MASK_STYLE_BOLD = 0x40;
	public static final int	FONT_MASK_STYLE_ITALIC = 0x80;
	public static final int	FONT_MASK_STYLE_UNDERLINED = 0x100;
	
	/**
	 * Sets the shared density and measures the given typeface at a text size of 16 times density,
	 * rounded. The right edge of the bounds of "m" becomes the fw unit, and descent minus ascent
	 * becomes the fh unit. For density 2.0 the size is (int)32.5 = 32. Call it before parsing
	 * lengths in fw or fh units, because these values are static and affect every DecorNode.
	 */
	public static void setDensity(float density, Typeface tf)
	{
		_density = density;
		
		if(_mPaint == null)
			_mPaint = new Paint();
		_mPaint.setTextSize( (int)(16.0f*_density + 0.5f) );
		_mPaint.setAntiAlias(true);
		_mPaint.setTypeface(tf);
		
		Rect r = new Rect();
		String sChar = "m";
		_mPaint.getTextBounds(sChar, 0, sChar.length(), r);
		_m_fw = r.right;
		_m_fh = _mPaint.descent()-_mPaint.ascent();
	}
	
	/**
	 * Parses the attribute string into a tree and records the UI type; a null string gives null
	 * rather than an empty node.
	 */
	public static DecorNode FromAttributes(String sParenString, int uiType)
	{
		if(sParenString == null)
			return null;
		
		ParenNode pn = ParenNode.NodeFromString(sParenString);
		DecorNode dn = new DecorNode(pn);
		dn._uiType = uiType;
		return dn;
	}
	
	/**
	 * Starts with empty caches; nothing is parsed until a query asks for it.
	 */
	public DecorNode(ParenNode pn)
	{
		root = pn;
		_iVals = new int[ATT_IVAL_SIZE];
		_attIntMask = 0;
		_failedIntMask = 0;
		_sVals = new String[ATT_STRING_SIZE];
		_attStringMask = 0;
		_failedStringMask = 0;
		_gradientSetup = false;
		_shapeSetup = false;
	}
	
	/**
	 * Releases the caches, the gradients and the shapes, clearing each shape through its concrete
	 * class before its vector is emptied. Afterwards _iVals is null, so color and margin queries
	 * must not be made after this call; treat it as the last call on the node.
	 */
	public void clear()
	{
		_iVals = null;
		_sVals = null;
		if(_gradients != null)
		{
			int len = _gradients.size();
			for(int i = 0; i < len; ++i)
			{
				BLinearGradient bl = _gradients.elementAt(i);
				bl.clear();
			}
			_gradients.removeAllElements();
			_gradients = null;
		}
		if(_triedShape != null)
		{
			_triedShape.removeAllElements();
			_triedShape = null;
		}
		if(_htShapes != null)
		{
			_htShapes.clear();
			_htShapes = null;
		}
		if(_shapes != null)
		{
			int len = _shapes.size();
			for(int i = 0; i < len; ++i)
			{
				BShape sMe = _shapes.elementAt(i);
				// The cast follows the shape type, so each type constant must match the class that
				// setupShapes creates for it.
				switch(sMe.getType())
				{
					case BShape.SHAPE_RECTANGLE:
					case BShape.SHAPE_ROUND_RECTANGLE:
					case BShape.SHAPE_OVAL_RECTANGLE:
					{
						BRect br = (BRect)sMe;
						br.clear();
						break;
					}
					case BShape.SHAPE_ELLIPSE:
					case BShape.SHAPE_CIRCLE:
					{
						BEllipse be = (BEllipse)sMe;
						be.clear();
					}
					break;
					case BShape.SHAPE_LINE:
					{
						BLine bl = (BLine)sMe;
						bl.clear();
					}
					break;
					case BShape.SHAPE_POLYGON:
					{
						BPolygon bp = (BPolygon)sMe;
						bp.clear();
					}
					break;
					case BShape.SHAPE_POLYLINE:
					{
						BPolyline bp = (BPolyline)sMe;
						bp.clear();
					}
					break;
				}
			}
			_shapes.removeAllElements();
			_shapes = null;
		}
	}
	
	/**
	 * Each color accessor calls colorVal with a fresh status: the first call parses and caches,
	 * and later calls only read the masks. A get call on an absent color returns 0, so check the
	 * matching has call first.
	 */
	public boolean hasFGColor()
	{
		BStatus status = new BStatus(false);
		colorVal("fg", ATT_MASK_FG, status);
		return status.getStatus();
	}
	
	public int getFGColor()
	{
		BStatus status = new BStatus(false);
		return colorVal("fg", ATT_MASK_FG, status);
	}
	
	public boolean hasBGColor()
	{
		BStatus status = new BStatus(false);
		colorVal(C_lowercase_bg, ATT_MASK_BG, status);
		return status.getStatus();
	}
	
	public int getBGColor()
	{
		BStatus status = new BStatus(false);
		return colorVal(C_lowercase_bg, ATT_MASK_BG, status);
	}
	
	public int getSelectedFGColor()
	{
		BStatus status = new BStatus(false);
		return colorVal("sfg", ATT_MASK_SFG, status);
	}
	
	public boolean hasSelectedFGColor()
	{
		BStatus status = new BStatus(false);
		colorVal("sfg", ATT_MASK_SFG, status);
		return status.getStatus();
	}
	
	public boolean hasSelectedBGColor()
	{
		BStatus status = new BStatus(false);
		colorVal(C_lowercase_sbg, ATT_MASK_SBG, status);
		return status.getStatus();
	}
	
	public int getSelectedBGColor()
	{
		BStatus status = new BStatus(false);
		return colorVal(C_lowercase_sbg, ATT_MASK_SBG, status);
	}
	
	/**
	 * Finds a child tagged sWhich whose first child is a url node, takes the url's id and, when
	 * that id starts with '#', returns the gradient with that id. setupGradient always reports
	 * true, so the first call builds the gradients. Example: (bg (url #g1)) returns the gradient
	 * whose id token is #g1; without a '#' or without a match the result is null.
	 */
	public BLinearGradient hasGradient(String sWhich)
	{
		BStatus status = new BStatus(false);
		setupGradient(status);
		if(status.getStatus() == true)
		{
			if(root != null)
			{
				Vector<ParenNode> children = root.getChildren();
				if(children != null)
				{
					for(int i = 0; i < children.size(); ++i)
					{
						ParenNode pn = children.elementAt(i);
						if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals(sWhich) == true)
						{
							ParenNode pAtt = pn.firstChild();
							if(pAtt != null && pAtt.TID() != null && pAtt.TID().toLowerCase().equals(C_lowercase_url) == true)
							{
								String sId = parseUrlNode(pAtt);
								if(sId != null)
								{
									if(sId.startsWith("#") == true)
									{
										// The id keeps its '#', and hasGradientId compares the
										// whole string, so the gradient's own id token must also
										// begin with '#'.
										return hasGradientId(sId);
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads the first halign child of pn and maps l, r or c to a mask. The loop stops at that
	 * first halign even when its value is unknown or missing, which leaves ALIGN_MASK_NONE.
	 */
	public static int getHAlignVal(ParenNode pn)
	{
		int align = ALIGN_MASK_NONE;
		if(pn != null)
		{
			Vector<ParenNode> children = pn.getChildren();
			if(children != null)
			{
				String sv;
				for(int idx = 0; idx < children.size(); ++idx)
				{
					ParenNode pnC = children.elementAt(idx);
					if(pnC != null && pnC.TID() != null && pnC.TID().toLowerCase().equals(C_lowercase_halign) == true)
					{
						pnC = pnC.firstChild();
						if(pnC != null && pnC.TID() != null)
						{
							sv = pnC.TID().toLowerCase();
							if(sv.equals(C_lowercase_l) == true)
								align = ALIGN_MASK_LEFT;
							else if(sv.equals(C_lowercase_r) == true)
								align = ALIGN_MASK_RIGHT;
							else if(sv.equals(C_lowercase_c) == true)
								align = ALIGN_MASK_HCENTER;
						}
						break;
					}
				}
			}
		}
		
		return align;
	}
	
	/**
	 * Works like getHAlignVal but for valign with t, b and c; only the first valign child counts.
	 */
	public static int getVAlignVal(ParenNode pn)
	{
		int align = ALIGN_MASK_NONE;
		if(pn != null)
		{
			Vector<ParenNode> children = pn.getChildren();
			if(children != null)
			{
				String sv;
				for(int idx = 0; idx < children.size(); ++idx)
				{
					ParenNode pnC = children.elementAt(idx);
					if(pnC != null && pnC.TID() != null && pnC.TID().toLowerCase().equals(C_lowercase_valign) == true)
					{
						pnC = pnC.firstChild();
						if(pnC != null && pnC.TID() != null)
						{
							sv = pnC.TID().toLowerCase();
							if(sv.equals(C_lowercase_t) == true)
								align = ALIGN_MASK_TOP;
							else if(sv.equals(C_lowercase_b) == true)
								align = ALIGN_MASK_BOTTOM;
							else if(sv.equals(C_lowercase_c) == true)
								align = ALIGN_MASK_VCENTER;
						}
						break;
					}
				}
			}
		}
		
		return align;
	}

	/**
	 * Returns the first direct child of the root whose lowercased id equals sTagName; a sTagName
	 * with capitals never matches.
	 */
	public ParenNode findChildNode(String sTagName)
	{
		if(root != null)
		{
			Vector<ParenNode> children = root.getChildren();
			if(children != null)
			{
				for(int i = 0; i < children.size(); ++i)
				{
					ParenNode node = children.elementAt(i);
					if(node != null && node.TID() != null && node.TID().toLowerCase().equals(sTagName) == true)
					{
						return node;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Static form of the lookup above, usable on any node; a null pn gives null.
	 */
	public static ParenNode findChildNode(ParenNode pn, String sTagName)
	{
		if(pn != null)
		{
			Vector<ParenNode> children = pn.getChildren();
			if(children != null)
			{
				for(int i = 0; i < children.size(); ++i)
				{
					ParenNode node = children.elementAt(i);
					if(node != null && node.TID() != null && node.TID().toLowerCase().equals(sTagName) == true)
					{
						return node;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads (layout (width (unit value)...)) and converts it to pixels: px or pixels as is, in as
	 * density times value, cm as density times value over 2.54. Every unit child is read in order,
	 * so a later valid one overrides an earlier one. Returns Integer.MAX_VALUE when there is no
	 * width or no value parses. Example: density 2.0 with (in 1.5) gives 3.
	 */
	public int widthInPixels()
	{
		int iRet = Integer.MAX_VALUE;
		ParenNode pn = nodeHasTag(C_lowercase_layout, C_lowercase_width);
		if(pn != null)
		{
			Vector<ParenNode> children = pn.getChildren();
			if(children != null)
			{
				for(int j = 0; j < children.size(); ++j)
				{
					ParenNode pn1 = children.elementAt(j);
					if(pn1 != null && pn1.TID() != null)
					{
						String sUnits = pn1.TID().toLowerCase();
						if(sUnits.equals(C_lowercase_pixels) == true || sUnits.equals(C_lowercase_px) == true)
						{
							ParenNode pVal = pn1.firstChild();
							if(pVal != null)
							{
								String sVal = pVal.TID();
								// BPSocket.parseDouble is treated as returning Double.MAX_VALUE on
								// failure, and in that case iRet stays unchanged.
								double dVal = BPSocket.parseDouble(sVal);
								if(dVal != Double.MAX_VALUE)
								{
									iRet = (int) dVal;
								}
							}
						}
						else if(sUnits.equals(C_lowercase_in) == true)
						{
							ParenNode pVal = pn1.firstChild();
							if(pVal != null)
							{
								String sVal = pVal.TID();
								double dVal = BPSocket.parseDouble(sVal);
								if(dVal != Double.MAX_VALUE)
								{
									iRet = (int) (_density*dVal);
								}
							}
						}
						else if(sUnits.equals(C_lowercase_cm) == true)
						{
							ParenNode pVal = pn1.firstChild();
							if(pVal != null)
							{
								String sVal = pVal.TID();
								double dVal = BPSocket.parseDouble(sVal);
								if(dVal != Double.MAX_VALUE)
								{
									iRet = (int) (_density*dVal/2.54);
								}
							}
						}
						// didn't support all units, at least...
					}
				}
			}
		}
		return iRet;
	}

	/**
	 * Looks for sTagName among the children of the first root child named sWhich. Only that first
	 * sWhich node is searched; if it lacks the tag, the method returns null without looking at
	 * later siblings.
	 */
	public ParenNode nodeHasTag(String sWhich, String sTagName)
	{
		if(root != null)
		{
			Vector<ParenNode> children = root.getChildren();
			if(children != null)
			{
				ParenNode pn;
				ParenNode node;
				for(int i = 0; i < children.size(); ++i)
				{
					pn = children.elementAt(i);
					if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals(sWhich) == true)
					{
						// The outer loop's list is replaced here, but every path after this point
						// returns, so the outer loop never resumes.
						children = pn.getChildren();
						if(children != null)
						{
							for(int j = 0; j < children.size(); ++j)
							{
								node = children.elementAt(j);
								if(node != null && node.TID() != null
										&& node.TID().toLowerCase().equals(sTagName) == true)
								{
									return node;
								}
							}
						}
						// didn't find tag in node
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads the bitmap named by the url in the first child tagged sWhich whose first child is a
	 * url with an id. Unlike hasGradient, any id is accepted, and _uiType goes to BImageSpec along
	 * with the context. Returns null when no such url is found.
	 */
	public Bitmap hasResourceImage(Context ctx, String sWhich)
	{
		Bitmap bitmap = null;
		if(root != null)
		{
			Vector<ParenNode> children = root.getChildren();
			if(children != null)
			{
				for(int i = 0; i < children.size(); ++i)
				{
					ParenNode pn = children.elementAt(i);
					if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals(sWhich) == true)
					{
						ParenNode pAtt = pn.firstChild();
						if(pAtt != null && pAtt.TID() != null && pAtt.TID().toLowerCase().equals(C_lowercase_url) == true)
						{
							String sId = parseUrlNode(pAtt);
							if(sId != null)
							{
								BImageSpec bimage = new BImageSpec(ctx, sId, null, _uiType);
								return bimage.getImage();
							}
							
						}
					}
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns the id token held in a url node's first child, or null when the url node is empty.
	 */
	private String parseUrlNode(ParenNode pn)
	{
		ParenNode pnChild = pn.firstChild();
		if(pnChild != null)
		{
			return pnChild.TID();
		}
		return null;
	}
	
	/**
	 * Builds the gradients if needed and returns the one whose id equals sId, ignoring case; sId
	 * must not be null. Returns null when there are no gradients or no match.
	 */
	public BLinearGradient hasGradientId(String sId)
	{
		BStatus status = new BStatus(false);
		setupGradient(status);
		if(_gradients != null)
		{
			for(int i = 0; i < _gradients.size(); ++i)
			{
				BLinearGradient gradient = _gradients.elementAt(i);
				if(gradient != null && gradient.getId() != null &&
						gradient.getId().toLowerCase().equals(sId.toLowerCase()) == true)
				{
					return gradient;
				}
			}
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public boolean hasShape(String sType)
	{
		// Parses the shapes under tag sType on the first call and reports the result;
		// getShapesForTag returns shapes only after this has run for the same tag.
		BStatus status = new BStatus(false);
		setupShapes(sType, status);
		return status.getStatus();
	}

	/**
	 * Returns the live vector that setupShapes cached for sTag, or null if that tag has not been
	 * set up or gave no valid shapes.
	 */
	public Vector<BShape> getShapesForTag(String sTag)
	{
		if(_htShapes != null)
		{
			if(_htShapes.containsKey(sTag) == true)
			{
				return _htShapes.get(sTag);
			}
		}
		return null;
	}
	
	/**
	 * The margin accessors mirror the color ones through marginVal; the first query for any side
	 * parses all four sides at once. A get call returns 0 for an absent side.
	 */
	public boolean hasMarginTop()
	{
		BStatus status = new BStatus(false);
		marginVal(C_lowercase_t, ATT_MASK_MT, status);
		return status.getStatus();
	}
	
	public int getMarginTop()
	{
		BStatus status = new BStatus(false);
		return marginVal(C_lowercase_t, ATT_MASK_MT, status);
	}
	
	public boolean hasMarginBottom()
	{
		BStatus status = new BStatus(false);
		marginVal(C_lowercase_b, ATT_MASK_MB, status);
		return status.getStatus();
	}
	
	public int getMarginBottom()
	{
		BStatus status = new BStatus(false);
		return marginVal(C_lowercase_b, ATT_MASK_MB, status);
	}
	
	public boolean hasMarginLeft()
	{
		BStatus status = new BStatus(false);
		marginVal(C_lowercase_l, ATT_MASK_ML, status);
		return status.getStatus();
	}
	
	public int getMarginLeft()
	{
		BStatus status = new BStatus(false);
		return marginVal(C_lowercase_l, ATT_MASK_ML, status);
	}
	
	public boolean hasMarginRight()
	{
		BStatus status = new BStatus(false);
		marginVal(C_lowercase_r, ATT_MASK_MR, status);
		return status.getStatus();
	}
	
	public int getMarginRight()
	{
		BStatus status = new BStatus(false);
		return marginVal(C_lowercase_r, ATT_MASK_MR, status);
	}
	
	/**
	 * Maps a single-bit mask to its slot by shifting a test bit through the eight positions; mask
	 * 0x20 matches at i = 5. A mask with several bits, or one above 0x80, matches no position and
	 * yields 0.
	 */
	private int getIntVal(int maskBit)
	{
		int mtest = 0x01;
		for(int i = 0; i < ATT_IVAL_SIZE; ++i, mtest <<= 1)
		{
			if((mtest & maskBit) == maskBit)
			{
				return _iVals[i];
			}
		}
		return 0;
	}

	/**
	 * Stores the value in the slot found the same way as in getIntVal and marks the mask as known.
	 * It returns the stored value so callers can return it directly; an unmatched mask stores
	 * nothing and returns 0.
	 */
	private int setIntVal(int maskBit, int ivalue)
	{
		int mtest = 0x01;
		for(int i = 0; i < ATT_IVAL_SIZE; ++i, mtest <<= 1)
		{
			if((mtest & maskBit) == maskBit)
			{
				_attIntMask |= maskBit;
				_iVals[i] = ivalue;
				return ivalue;
			}
		}
		return 0;
	}
	
	/**
	 * Answers from the success or failure masks when the color was looked up before. Otherwise it
	 * finds the first child tagged att whose first child is a c node, parses that node and caches
	 * either the color or the failure. Example: (bg (c #f00)) stores 0xFFFF0000 in slot 1 for
	 * ATT_MASK_BG. Tags whose first child is not c are skipped; if nothing matches, the failure
	 * bit is set so the tree is not searched again.
	 */
	private int colorVal(String att, int maskBit, BStatus status)
	{
		int color = 0;
		if((_attIntMask & maskBit) == maskBit)
		{
			status.setStatus(true);
			color = getIntVal(maskBit);
		}
		else if((_failedIntMask & maskBit) == maskBit)
		{
			status.setStatus(false);
		}
		else
		{
			if(root != null)
			{
				Vector<ParenNode> children = root.getChildren();
				if(children != null)
				{
					ParenNode pn;
					ParenNode pAtt;
					for(int idx = 0; idx < children.size(); ++idx)
					{
						pn = children.elementAt(idx);
						if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals(att) == true)
						{
							pAtt = pn.firstChild();
							if(pAtt != null && pAtt.TID() != null && pAtt.TID().toLowerCase().equals(C_lowercase_c) == true)
							{
								int icolor = parseColorNode(pAtt, status);
								if(status.getStatus() == true)
								{
									return setIntVal(maskBit, icolor);
								}
								else
								{
									_failedIntMask |= maskBit;
									return color;
								}
							}
						}
					}
				}
			}
			status.setStatus(false);
			_failedIntMask |= maskBit;
		}
		return color;
	}
	
	/**
	 * Appends the shape to the vector for sTag, creating the table and the vector on first use;
	 * shapes keep the order in which they were found.
	 */
	private void addShapeToTag(String sTag, BShape bs)
	{
		if(_htShapes == null)
		{
			_htShapes = new Hashtable<String, Vector<BShape>>();
		}
		Vector<BShape> vshapes;
		if(_htShapes.containsKey(sTag) == true)
		{
			vshapes = _htShapes.get(sTag);
		}
		else
		{
			vshapes = new Vector<BShape>();
			_htShapes.put(sTag, vshapes);
		}
		vshapes.addElement(bs);
	}
	
	/**
	 * Uses an exact, case-sensitive match, so every element of ar must be non-null.
	 */
	private boolean arraysContains(String [] ar, String sVal)
	{
		int len = ar.length;
		for(int i = 0; i < len; ++i)
		{
			if(ar[i].equals(sVal) == true)
				return true;
		}
		return false;
	}
	
	/**
	 * Each tag is processed once; later calls answer from _htShapes, true only if at least one
	 * valid shape was stored for sTag. On the first call an empty sTag scans the root's own
	 * children, and any other tag scans the children of a child named sTag. Each child named in
	 * BShape.AllShapes is built into its class, filled by its parser and stored only if isValid.
	 */
	private void setupShapes(String sTag, BStatus status)
	{
		if(_triedShape == null)
		{
			_triedShape = new Vector<String>();
		}
		if(_triedShape.contains(sTag) == true)
		{
			// been here - done this
			if(_htShapes != null && _htShapes.containsKey(sTag) == true)
			{
				status.setStatus(true);
			}
			else
				status.setStatus(false);
			return;
		}
		
		// The tag is recorded before parsing, so a tag that yields nothing is not parsed again.
		_triedShape.addElement(sTag);
		boolean bAdded = false;
		status.setStatus(false);
		if(root != null)
		{
			Vector<ParenNode> children = root.getChildren();
			if(children != null)
			{
				if(sTag.length() != 0)
				{
					ParenNode pn;
					boolean bNewKids = false;
					for(int i = 0; i < children.size(); ++i)
					{
						pn = children.elementAt(i);
						if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals(sTag) == true)
						{
							// The loop then continues over this new list, so the scan goes on
							// among the tag's own children rather than the root's.
							children = pn.getChildren();
							if(children != null)
								bNewKids = true;
						}
					}
					// A missing tag, or one without children, leaves status false.
					if(bNewKids == false)
						return;
				}

				ParenNode pn;
				for(int i = 0; i < children.size(); ++i)
				{
					pn = children.elementAt(i);
					String sShapeName = pn.TID() != null ? pn.TID().toLowerCase() : "";
					if(pn != null && arraysContains(BShape.AllShapes, sShapeName) == true)
					{
						// status turns true as soon as a known shape name appears, before the
						// shape is checked with isValid.
						status.setStatus(true);
						if(sShapeName.equals("rect") == true)
						{
							BRect br = new BRect(BShape.SHAPE_RECTANGLE);
							parseXYWidthHeight(pn, br, status);
							if(br.isValid() == true)
							{
								addShapeToTag(sTag, br);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("orect") == true)
						{
							BRect br = new BRect(BShape.SHAPE_OVAL_RECTANGLE);
							parseXYWidthHeight(pn, br, status);
							if(br.isValid() == true)
							{
								addShapeToTag(sTag, br);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("rrect") == true)
						{
							BRect br = new BRect(BShape.SHAPE_ROUND_RECTANGLE);
							parseXYWidthHeight(pn, br, status);
							if(br.isValid() == true)
							{
								addShapeToTag(sTag, br);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("ellipse") == true)
						{
							BEllipse be = new BEllipse(BShape.SHAPE_ELLIPSE);
							parseEllipse(pn, be, status);
							if(be.isValid() == true)
							{
								addShapeToTag(sTag, be);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("circle") == true)
						{
							BEllipse be = new BEllipse(BShape.SHAPE_CIRCLE);
							parseCircle(pn, be, status);
							if(be.isValid() == true)
							{
								addShapeToTag(sTag, be);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("line") == true)
						{
							BLine bl = new BLine(BShape.SHAPE_LINE);
							parseLine(pn, bl, status);
							if(bl.isValid() == true)
							{
								addShapeToTag(sTag, bl);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("polygon") == true)
						{
							// parsePoints takes a BPolyline, so BPolygon must be a subclass of
							// BPolyline for this call.
							BPolygon bp = new BPolygon(BShape.SHAPE_POLYGON);
							parsePoints(pn, bp, status);
							if(bp.isValid() == true)
							{
								addShapeToTag(sTag, bp);
								bAdded = true;
							}
						}
						else if(sShapeName.equals("polyline") == true)
						{
							BPolyline bp = new BPolyline(BShape.SHAPE_POLYLINE);
							parsePoints(pn, bp, status);
							if(bp.isValid() == true)
							{
								addShapeToTag(sTag, bp);
								bAdded = true;
							}
						}
						// else its not valid...
					}
				}
			}
		}
		if(bAdded == true)
			status.setStatus(true);
	}

	/**
	 * Converts a value node to pixels. A token made only of digits is the number itself; any other
	 * token is a unit name, and its first child holds the number. px keeps the number; in gives
	 * density times value times 160, and cm the same divided by 2.54. fw and fh give that
	 * percentage of the m width or the line height, and t gives that percentage of 44 times
	 * density times 160 over 163, plus 0.5. Unknown units keep the raw number, and a null or empty
	 * token or a unit without a child gives 0.
	 */
	public static double parseUnitsWithValue(ParenNode pVal)
	{
		double fdv = 0;
		String sVal = pVal.TID();
		if(sVal != null && sVal.length() != 0)
		{
			int len = sVal.length();
			boolean bDigits = true;
			// Any non-digit, including a decimal point or a minus sign, sends the token down the
			// unit path, so 1.5 or -3 is read as a unit name.
			for(int i = 0; bDigits == true && i < len; ++i)
			{
				if(Character.isDigit(sVal.charAt(i)) == false)
					bDigits = false;
			}
			if(bDigits == true)
			{
				fdv = BPSocket.parseDouble(sVal);
			}
			else
			{
				String sUnits = sVal.toLowerCase();
				pVal = pVal.firstChild();
				if(pVal != null)
				{
					fdv = BPSocket.parseDouble(pVal.TID());
					// A failed parse keeps Double.MAX_VALUE, which callers check for, and it is
					// not scaled.
					if(sUnits.equals(C_lowercase_px) == false && fdv != Double.MAX_VALUE)
					{
						if(sUnits.equals(C_lowercase_in) == true)
						{
							// Example: density 2.0 with (in 0.5) gives 2.0 * 0.5 * 160 = 160.
							fdv = _density*fdv*160.0;
						}
						else if(sUnits.equals(C_lowercase_cm) == true)
						{
							fdv = _density*fdv*160.0/2.54;
						}
						else if(sUnits.equals(C_lowercase_fw) == true)
						{
							// Example: (fw 50) with an m width of 20 gives 10.
							fdv *= _m_fw;
							fdv /= 100.0f;
						}
						else if(sUnits.equals(C_lowercase_fh) == true)
						{
							fdv *= _m_fh;
							fdv /= 100.0f;
						}
						else if(sUnits.equals(C_lowercase_t) == true)
						{
							// Example: at density 1.0 this is 7040 / 163 + 0.5, about 43.69, so (t
							// 100) gives about 43.69.
							double dText = (44.0*_density*160.0/163.0) + 0.5;
							fdv *= dText;
							fdv /= 100.0f;
						}
					}
				}
				// didn't support all units, at least...
			}
		}
		return fdv; 
	}
	
	/**
	 * Fills a rectangle from its attribute children: inset sets a flag, fill passes the whole fill
	 * node, stroke passes its first child, and x, y, width, height, rx and ry are parsed as
	 * lengths. Unknown names and values that fail to parse are ignored, so those fields keep
	 * whatever the BRect held before.
	 */
	private void parseXYWidthHeight(ParenNode pn, BRect br, BStatus status)
	{
		if(pn != null)
		{
			Vector<ParenNode> kids = pn.getChildren();
			if(kids != null)
			{
				for(int i = 0; i < kids.size(); ++i)
				{
					ParenNode pAtt = kids.elementAt(i);
					if(pAtt != null && pAtt.TID() != null)
					{
						String sAtt = pAtt.TID().toLowerCase();
						if(sAtt.equals(C_lowercase_inset) == true)
						{
							br.setInset(true);
						}
						else if(sAtt.equals(C_lowercase_fill) == true)
						{
							br.setFill(pAtt);
						}
						else if(sAtt.equals(C_lowercase_stroke) == true)
						{
							br.setStroke(pAtt.firstChild());
						}
						else
						{
							// rest are double numbers...
							ParenNode pVal = pAtt.firstChild();
							if(pVal != null)
							{
								double fdv = parseUnitsWithValue(pVal);
								if(fdv != Double.MAX_VALUE)
								{
									if(sAtt.equals(C_lowercase_x) == true)
									{
										br.setX(fdv);
									}
									else if(sAtt.equals(C_lowercase_y) == true)
									{
										br.setY(fdv);
									}
									else if(sAtt.equals(C_lowercase_width) == true)
									{
										br.setWidth(fdv);
									}
									else if(sAtt.equals(C_lowercase_height) == true)
									{
										br.setHeight(fdv);
									}
									else if(sAtt.equals(C_lowercase_rx) == true)
									{
										br.setRX(fdv);
									}
									else if(sAtt.equals(C_lowercase_ry) == true)
									{
										br.setRY(fdv);
									}
								}
								// else it was bad it doesn't matter
							}
						}
					}
				}
			}
		}
	}
	 
	/**
	 * Works the same way for an ellipse, reading cx, cy, rx and ry as lengths.
	 */
	private void parseEllipse(ParenNode pn, BEllipse br, BStatus status)
	{
		if(pn != null)
		{
			Vector<ParenNode> kids = pn.getChildren();
			if(kids != null)
			{
				for(int i = 0; i < kids.size(); ++i)
				{
					ParenNode pAtt = kids.elementAt(i);
					if(pAtt != null && pAtt.TID() != null)
					{
						String sAtt = pAtt.TID().toLowerCase();
						if(sAtt.equals(C_lowercase_inset) == true)
						{
							br.setInset(true);
						}
						else if(sAtt.equals(C_lowercase_fill) == true)
						{
							br.setFill(pAtt);
						}
						else if(sAtt.equals(C_lowercase_stroke) == true)
						{
							br.setStroke(pAtt.firstChild());
						}
						else
						{
							// rest are double numbers...
							ParenNode pVal = pAtt.firstChild();
							if(pVal != null)
							{
								double dVal = parseUnitsWithValue(pVal);
								if(dVal != Double.MAX_VALUE)
								{
									if(sAtt.equals(C_lowercase_cx) == true)
									{
										br.setCX(dVal);
									}
									else if(sAtt.equals(C_lowercase_cy) == true)
									{
										br.setCY(dVal);
									}
									else if(sAtt.equals(C_lowercase_rx) == true)
									{
										br.setRX(dVal);
									}
									else if(sAtt.equals(C_lowercase_ry) == true)
									{
										br.setRY(dVal);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	 
	/**
	 * Circle variant: r sets both radii, so a circle is stored as an ellipse with rx equal to ry.
	 */
	private void parseCircle(ParenNode pn, BEllipse br, BStatus status)
	{
		if(pn != null)
		{
			Vector<ParenNode> kids = pn.getChildren();
			if(kids != null)
			{
				for(int i = 0; i < kids.size(); ++i)
				{
					ParenNode pAtt = kids.elementAt(i);
					if(pAtt != null && pAtt.TID() != null)
					{
						String sAtt = pAtt.TID().toLowerCase();
						if(sAtt.equals(C_lowercase_inset) == true)
						{
							br.setInset(true);
						}
						else if(sAtt.equals(C_lowercase_fill) == true)
						{
							br.setFill(pAtt);
						}
						else if(sAtt.equals(C_lowercase_stroke) == true)
						{
							br.setStroke(pAtt.firstChild());
						}
						else
						{
							// rest are double numbers...
							ParenNode pVal = pAtt.firstChild();
							if(pVal != null)
							{
								double dVal = parseUnitsWithValue(pVal);
								if(dVal != Double.MAX_VALUE)
								{
									if(sAtt.equals(C_lowercase_cx) == true)
									{
										br.setCX(dVal);
									}
									else if(sAtt.equals(C_lowercase_cy) == true)
									{
										br.setCY(dVal);
									}
									else if(sAtt.equals(C_lowercase_r) == true)
									{
										br.setRX(dVal);
										br.setRY(dVal);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	 
	/**
	 * Reads fill, stroke and point or pt entries; each point needs exactly two value children, so
	 * (pt 10 (px 20)) adds (10, 20). Points are added in document order, malformed ones are
	 * skipped, and inset is not read here.
	 */
	private void parsePoints(ParenNode pn, BPolyline br, BStatus status)
	{
		if(pn != null)
		{
			Vector<ParenNode> kids = pn.getChildren();
			if(kids != null)
			{
				for(int i = 0; i < kids.size(); ++i)
				{
					ParenNode pAtt = kids.elementAt(i);
					if(pAtt != null && pAtt.TID() != null)
					{
						String sAtt = pAtt.TID().toLowerCase();
						if(sAtt.equals(C_lowercase_fill) == true)
						{
							br.setFill(pAtt);
						}
						else if(sAtt.equals(C_lowercase_stroke) == true)
						{
							br.setStroke(pAtt.firstChild());
						}
						else if(sAtt.equals(C_lowercase_point) == true || sAtt.equals(C_lowercase_pt) == true)
						{
							double dVal1;
							double dVal2;
							ParenNode pn1, pn2;
							Vector<ParenNode> pts = pAtt.getChildren();
							if(pts != null && pts.size() == 2)
							{
								pn1 = pts.elementAt(0);
								pn2 = pts.elementAt(1);
								if(pn1 != null && pn2 != null)
								{
									dVal1 = parseUnitsWithValue(pn1);
									dVal2 = parseUnitsWithValue(pn2);
									if(dVal1 != Double.MAX_VALUE && dVal2 != Double.MAX_VALUE)
									{
										br.addPoint(dVal1, dVal2);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Line variant: only x1, y1, x2 and y2 are parsed as lengths, and other names are dropped
	 * before any parsing.
	 */
	private void parseLine(ParenNode pn, BLine br, BStatus status)
	{
		if(pn != null)
		{
			Vector<ParenNode> kids = pn.getChildren();
			if(kids != null)
			{
				for(int i = 0; i < kids.size(); ++i)
				{
					ParenNode pAtt = kids.elementAt(i);
					if(pAtt != null && pAtt.TID() != null)
					{
						String sAtt = pAtt.TID().toLowerCase();
						if(sAtt.equals(C_lowercase_inset) == true)
						{
							br.setInset(true);
						}
						else if(sAtt.equals(C_lowercase_fill) == true)
						{
							br.setFill(pAtt);
						}
						else if(sAtt.equals(C_lowercase_stroke) == true)
						{
							br.setStroke(pAtt.firstChild());
						}
						else
						{
							// rest are double numbers...
							ParenNode pVal = pAtt.firstChild();
							if(pVal != null &&
									(sAtt.equals(C_lowercase_x1) == true || sAtt.equals(C_lowercase_y1) == true ||
											sAtt.equals(C_lowercase_x2) == true || sAtt.equals(C_lowercase_y2) == true)
									)
							{
								double fdv = parseUnitsWithValue(pVal);
								if(fdv != Double.MAX_VALUE)
								{
									if(sAtt.equals(C_lowercase_x1) == true)
									{
										br.setX1(fdv);
									}
									else if(sAtt.equals(C_lowercase_y1) == true)
									{
										br.setY1(fdv);
									}
									else if(sAtt.equals(C_lowercase_x2) == true)
									{
										br.setX2(fdv);
									}
									else if(sAtt.equals(C_lowercase_y2) == true)
									{
										br.setY2(fdv);
									}
								}
								// else it was bad it doesn't matter
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Like colorVal, it answers from the masks when the side is already known. Otherwise it scans
	 * the first margin child once and parses every t, l, b and r entry in it, caching each as a
	 * success or a failure, so one call fills all four sides. Example: (margin (t 4) (l (px 2)))
	 * caches top 4 and left 2. If the margin tag exists but lacks the requested side, status is
	 * false and no failure bit is set for that side, so the next call scans the tree again.
	 */
	private int marginVal(String att, int maskBit, BStatus status)
	{
		int result = 0;
		if((_attIntMask & maskBit) == maskBit)
		{
			status.setStatus(true);
			result = getIntVal(maskBit);
		}
		else if((_failedIntMask & maskBit) == maskBit)
		{
			status.setStatus(false);
		}
		else
		{
			if(root != null)
			{
				Vector<ParenNode> children = root.getChildren();
				if(children != null)
				{
					int iPixels;
					ParenNode pn, pn1;
					for(int idx = 0; idx < children.size(); ++idx)
					{
						pn = children.elementAt(idx);
						if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals(C_lowercase_margin) == true)
						{
							// The list is replaced here, but the block that follows always
							// returns, so the outer loop does not continue.
							children = pn.getChildren();
							if(children != null)
							{
								for(int j = 0; j < children.size(); ++j)
								{
									pn1 = children.elementAt(j);
									String sMargin = pn1.TID() != null ? pn1.TID().toLowerCase() : "";
									if(pn1 != null)
									{
										if(sMargin.equals(C_lowercase_t) == true)
										{
											// status is reused for every side; the answer for
											// maskBit is decided from the masks after the loop,
											// not from the last parse.
											iPixels = parseIntNode(pn1, status);
											if(status.getStatus() == true)
											{
												setIntVal(ATT_MASK_MT, iPixels);
											}
											else
											{
												_failedIntMask |= ATT_MASK_MT;
											}
										}
										else if(sMargin.equals(C_lowercase_l) == true)
										{
											iPixels = parseIntNode(pn1, status);
											if(status.getStatus() == true)
											{
												setIntVal(ATT_MASK_ML, iPixels);
											}
											else
											{
												_failedIntMask |= ATT_MASK_ML;
											}
										}
										else if(sMargin.equals(C_lowercase_b) == true)
										{
											iPixels = parseIntNode(pn1, status);
											if(status.getStatus() == true)
											{
												setIntVal(ATT_MASK_MB, iPixels);
											}
											else
											{
												_failedIntMask |= ATT_MASK_MB;
											}
										}
										else if(sMargin.equals(C_lowercase_r) == true)
										{
											iPixels = parseIntNode(pn1, status);
											if(status.getStatus() == true)
											{
												setIntVal(ATT_MASK_MR, iPixels);
											}
											else
											{
												_failedIntMask |= ATT_MASK_MR;
											}
										}
									}
								}
							}
							if((_attIntMask & maskBit) == maskBit)
							{
								status.setStatus(true);
								return getIntVal(maskBit);
							}
							else
							{
								status.setStatus(false);
								return result;
							}
						}
					}
				}
			}
			status.setStatus(false);
			_failedIntMask |= maskBit;
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	private void setupGradient(BStatus status)
	{
		// Runs once per node: it collects every lg entry inside any defs child of the root,
		// keeping valid gradients and clearing invalid ones. The flag is set before the scan, so
		// status is always true after this call, even when nothing was found.
		if(_gradientSetup == true)
		{
			status.setStatus(true);
			return;
		}
		
		_gradientSetup = true;
		if(root != null)
		{
			Vector<ParenNode> children = root.getChildren();
			if(children != null)
			{
				ParenNode pn;
				ParenNode pn1;
				for(int i = 0; i < children.size(); ++i)
				{
					pn = children.elementAt(i);
					if(pn != null && pn.TID() != null && pn.TID().toLowerCase().equals("defs") == true)
					{
						Vector<ParenNode> defsKids = pn.getChildren();
						for(int k = 0; k < defsKids.size(); ++k)
						{
							pn1 = defsKids.elementAt(k);
							if(pn1 != null && pn1.TID() != null && pn1.TID().toLowerCase().equals("lg") == true)
							{
								BLinearGradient lg = parseLinearGradient(pn1);
								if(lg.isValid() == true)
								{
									if(_gradients == null)
									{
										_gradients = new Vector<BLinearGradient>(); 
									}
									_gradients.addElement(lg);
								}
								else
								{
									lg.clear();
								}
							}
						}
					}
				}
			}
		}
		status.setStatus(_gradientSetup);
	}
	
	/**
	 * Makes two passes over the lg children. The first reads the gd direction (tb, bt, lr or rl),
	 * the id and alpha, and counts the c and stop entries to size the arrays; the second fills in
	 * the colors and stop offsets. Example: (lg (id #g) (c #000) (stop (off 50) (c #fff))) gives
	 * colors 0xFF000000 and 0xFFFFFFFF with stops -1 and 50.
	 */
	private BLinearGradient parseLinearGradient(ParenNode pnIn)
	{
		BLinearGradient lg = new BLinearGradient();
		
		Vector<ParenNode> gChildren = pnIn.getChildren();
		if(gChildren != null)
		{
			ParenNode pn;
			String sSub;
			ParenNode pgd;
			String sDir;
			
			int nColors = 0;
			for(int j = 0; j < gChildren.size(); ++j)
			{
				pn = gChildren.elementAt(j);
				if(pn != null && pn.TID() != null)
				{
					sSub = pn.TID().toLowerCase();
					if(sSub.equals("gd") == true)
					{
						pgd = pn.firstChild();
						if(pgd != null && pgd.TID() != null)
						{
							sDir = pgd.TID().toLowerCase();
							if(sDir != null)
							{
								// An unknown direction leaves the gradient's default type.
								if(sDir.equals("tb") == true)
								{
									lg.setType(BLinearGradient.GRADIENT_TB);
								}
								else if(sDir.equals("bt") == true)
								{
									lg.setType(BLinearGradient.GRADIENT_BT);
								}
								else if(sDir.equals("lr") == true)
								{
									lg.setType(BLinearGradient.GRADIENT_LR);
								}
								else if(sDir.equals("rl") == true)
								{
									lg.setType(BLinearGradient.GRADIENT_RL);
								}
							}
						}
					}
					else if(sSub.equals("stop") == true)
					{
						nColors++;
					}
					else if(sSub.equals(C_lowercase_c) == true)
					{
						nColors++;
					}
					else if(sSub.equals("id") == true)
					{
						pgd = pn.firstChild();
						if(pgd != null && pgd.TID() != null)
						{
							// The id is lowercased, which matches the case-insensitive comparison
							// in hasGradientId.
							lg.setId(pgd.TID().toLowerCase()); 
						}
					}
					else if(sSub.equals(C_lowercase_alpha) == true)
					{
						pgd = pn.firstChild();
						if(pgd != null)
						{
							// BPSocket.parseInt is treated as returning Integer.MAX_VALUE on
							// failure, and in that case alpha is left unset.
							int alpha = BPSocket.parseInt(pgd.TID());
							if(alpha != Integer.MAX_VALUE)
							{
								lg.setAlpha(alpha);
							}
						}
					}
				}
			}
			if(nColors > 0)
			{
				int icolor;
				int[] gc = new int[nColors];
				int[] stops = new int[nColors];
				// The count restarts so that only entries that parse are counted; it may end below
				// the array length, and setColorsAndStops receives this count.
				nColors = 0;
				for(int j = 0; j < gChildren.size(); ++j)
				{
					pn = gChildren.elementAt(j);
					if(pn != null && pn.TID() != null)
					{
						sSub = pn.TID().toLowerCase();
						if(sSub.equals(C_lowercase_c) == true)
						{
							BStatus status = new BStatus(true);
							icolor = parseColorNode(pn, status);
							if(status.getStatus() == true)
							{
								gc[nColors] = icolor;
								// -1 marks a plain color with no explicit offset.
								stops[nColors] = -1;
								nColors++;
							}
						}
						else if(sSub.equals("stop") == true)
						{
							BStatus status = new BStatus(true);
							int bits = 0;
							int offset = 0;
							int color = 0;
							ParenNode pk;
							String ska;
							Vector<ParenNode> stopKids = pn.getChildren();
							if(stopKids != null)
							{
								for(int k = 0; k < stopKids.size(); ++k)
								{
									pk = stopKids.elementAt(k);
									if(pk != null && pk.TID() != null)
									{
										ska = pk.TID().toLowerCase();
										if(ska.equals("off") == true)
										{
											status.setStatus(true);
											offset = parseIntChild(pk, status);
											if(status.getStatus() == true)
												bits |= 0x01;
										}
										else if(ska.equals(C_lowercase_c) == true)
										{
											color = parseColorNode(pk, status);
											if(status.getStatus() == true)
											{
												bits |= 0x02;
											}
										}
									}
								}
								// A stop is kept only when both its off value (bit 0x01) and its
								// color (bit 0x02) parsed; if the stop holds several off or c
								// entries, the last successful one of each is used.
								if((bits & 0x03) == 0x03)
								{
									gc[nColors] = color;
									stops[nColors] = offset;
									nColors++;
								}
							}
						}
					}
				}
				lg.setColorsAndStops(gc, stops, nColors);
			}
		}
		return lg;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	public int getChildNodeIntValue(String sChild)
	{
		// Returns the plain integer in the first child of the root child named sChild, or
		// Integer.MAX_VALUE when that child is absent or not an integer; a stored value of
		// Integer.MAX_VALUE looks the same as an absent one.
		int iRet = Integer.MAX_VALUE;
		ParenNode pn = findChildNode(sChild);
		if(pn != null)
		{
			BStatus status = new BStatus(false);
			iRet = parseIntChild(pn, status);
			if(status.getStatus() == false)
				return Integer.MAX_VALUE;
		}
		return iRet;
	}
	
	private int parseIntChild(ParenNode pn, BStatus status)
	{
		// Reads the first child as a plain integer with no units; status reports success, and 0 is
		// returned on failure.
		if(pn == null)
		{
			status.setStatus(false);
			return 0;
		}
		
		ParenNode pAtt = pn.firstChild();
		if(pAtt != null)
		{
			String sIVal = pAtt.TID();
			int value = BPSocket.parseInt(sIVal);
			if(value != Integer.MAX_VALUE)
			{
				status.setStatus(true);
				return value;
			}
		}
		status.setStatus(false);
		return 0;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	private static int cvtHex(char ch)
	{
		 // Converts one hex digit in either case to 0..15, so 'c' gives 12; any other character
		 // gives 0 rather than an error.
		 if(ch >= '0' && ch <= '9')
			 return ch-'0';
		 if(ch >= 'a' && ch <= 'f')
			 return ch-'a'+10;
		 if(ch >= 'A' && ch <= 'F')
			 return ch-'A'+10;
		 return 0;
	}
	
	// returns AARRGGBB;
	public static int parseColorNode(ParenNode pC, BStatus status)
	{
		// Reads the first child token as #RGB, #ARGB, #RRGGBB, #AARRGGBB or a decimal integer.
		// Short forms scale each digit by 255/15, so f becomes 255 and 8 becomes 136, and forms
		// without alpha get 0xFF. Example: #f00 gives 0xFFFF0000 and #8000 gives 0x88000000. Any
		// other length after the '#' gives status false.
		ParenNode pAtt = pC.firstChild();
		
		if(pAtt != null)
		{
			String sColor = pAtt.TID();
			int iColorLen = sColor.length();
				
			if(iColorLen > 0)
			{
				// A leading '#' needs at least three more characters; a shorter token falls
				// through to the failure at the end.
				if(sColor.charAt(0) == '#' && iColorLen > 3)
				{
					if(iColorLen == 4)
					{
						int r = cvtHex(sColor.charAt(1));
						int g = cvtHex(sColor.charAt(2));
						int b = cvtHex(sColor.charAt(3));
						
						r = (r*255)/15;
						g = (g*255)/15;
						b = (b*255)/15;
						
						status.setStatus(true);
						return 0xff<<24 | r<<16 | g<<8 | b;
					}
					else if(iColorLen == 5)
					{
						int a = cvtHex(sColor.charAt(1));
						int r = cvtHex(sColor.charAt(2));
						int g = cvtHex(sColor.charAt(3));
						int b = cvtHex(sColor.charAt(4));
						
						a = (a*255)/15;
						r = (r*255)/15;
						g = (g*255)/15;
						b = (b*255)/15;
						
						status.setStatus(true);
						return a<<24 | r<<16 | g<<8 | b;
					}
					else if(iColorLen == 7)
					{
						int r = cvtHex(sColor.charAt(1));
						r = r*16 + cvtHex(sColor.charAt(2));
						int g = cvtHex(sColor.charAt(3));
						g = g*16 + cvtHex(sColor.charAt(4));
						int b = cvtHex(sColor.charAt(5));
						b = b*16 + cvtHex(sColor.charAt(6));
						
						status.setStatus(true);
						return 0xff<<24 | r<<16 | g<<8 | b;
					}
					else if(iColorLen == 9)
					{
						int a = cvtHex(sColor.charAt(1));
						a = a*16 + cvtHex(sColor.charAt(2));
						int r = cvtHex(sColor.charAt(3));
						r = r*16 + cvtHex(sColor.charAt(4));
						int g = cvtHex(sColor.charAt(5));
						g = g*16 + cvtHex(sColor.charAt(6));
						int b = cvtHex(sColor.charAt(7));
						b = b*16 + cvtHex(sColor.charAt(8));
						
						status.setStatus(true);
						return a<<24 | r<<16 | g<<8 | b;
					}
				}
				else if(Character.isDigit(sColor.charAt(0)) == true)
				{
					// The decimal form is taken as the raw int with no alpha added, so 16711680
					// gives 0x00FF0000. A non-digit anywhere fails, and very long digit strings
					// wrap around in int arithmetic.
					int i = 0;
					for(int j = 0; j < iColorLen; j++)
					{
						if(Character.isDigit(sColor.charAt(j)) == false)
						{
							status.setStatus(false);
							return 0;
						}
						i = i*10 + (sColor.charAt(j) - '0');
					}
					status.setStatus(true);
					return i;
				}
			}
		}
		status.setStatus(false);
		return 0;
	}
	
	// returns a number with units of px
	private int parseIntNode(ParenNode pC, BStatus status)
	{
		// Parses the first child of pC as a length through parseUnitsWithValue and truncates it
		// toward zero, so 2.9 pixels become 2. status is false when pC or its child is missing or
		// the value fails to parse.
		if(pC != null)
		{
			ParenNode pn = pC.firstChild();
			if(pn != null)
			{
				double fdv = parseUnitsWithValue(pn);
				if(fdv != Double.MAX_VALUE)
				{			
					status.setStatus(true);
					return (int) fdv;
				}
			}
		}
		status.setStatus(false);
		return 0;
	}
}
