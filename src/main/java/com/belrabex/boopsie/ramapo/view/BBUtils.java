/*
 * Static string and URL helpers used by the view code. They validate "lat,lon" text, supply a
 * cached user-agent OS string, and measure text width with a Paint. They also resolve a relative
 * URL against a base URL, URL-encode text, convert between UTF-8 bytes held one per char and
 * ordinary strings, and test URLs against fixed hosts or prefixes. The only shared state is the
 * lazily built user-agent string.
 */
package com.belrabex.boopsie.ramapo.view;

import android.graphics.Paint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BBUtils
{
	// constants
	public static final String C_FALSE = "false";
	public static final String C_TRUE = "true";
	public static final String C_UAOS = "UAOS";
	public static final String C_UAPIXELS = "UAPIXELS";
	public static final String C_REFRESH = "refresh";
	public static final String C_REFRESHS = "refreshs";
	public static final String C_IMG_EQUAL = "img=";
	public static final String C_SPACE = " ";
	public static final String C_CRLF = "\r\n";
	public static final String C_EMPTY_STRING = "";
	public static final String C_HTTPS_COLON = "https:";
	public static final String C_HTTP_COLON = "http:";
	public static final String C_HTTP_COLON_WHACK_WHACK = "http://";
	public static final String C_SLASHSLASH = "//";
	public static final String C_GEOMETRY = "-geometry%20";
	public static final String C_GEOMETRY_PLAIN = "-geometry ";
	public static final String C_COMMA = ",";
	public static final String C_LATLON = "LATLON";
	public static final String C_SOCKET = "Socket";
	public static final String C_INTERNAL = "Internal";
	public static final String C_RESOURCE_PROTOCOL = "r:";
    public static final String C_SLASH_I_SLASH = "/i/";
    public static final String C_BOOPSIESERVER = "BoopsieServer";
    public static final String C_BOOPSIESOCKETSERVER = "BoopsieSocketServer";
    public static final String C_HTTP_1_DOT_0 = "HTTP/1.0 ";
    public static final String C_HTTP_1_DOT_1 = "HTTP/1.1 ";
    public static final String C_HTTP = "http";
    public static final String C_HTTPS = "https";
    public static final String C_UTF8 = "UTF8";
    public static final String C_SLASH = "/";
    /**
     * Regex text matching an http or https scheme, a host whose two leading dot-free labels come
     * before the redirect domain, and then the "/i/" path segment.
     */
    public static final String C_HTTP_MOFI_PATTERN = "https?://[^\\.]*\\.[^\\.]*\\.redirect\\.example/i/";
    private static String C_DOTSLASH = "./";
    private static String C_DOTDOTSLASH = "../";
    
    public static final String C_BOOPSIE_DOT_COM = "vendor.example";
    public static final String C_BOOPSIE_DOT_MOBI = "vendor-mobile.example";
    public static final String C_BOOPSIE_DOT_BELRABEX_DOT_COM = "vendor.redirect.example";

    /**
     * Guards the one-time construction of m_UAOS inside getPropDefault.
     */
    private static boolean m_setUAOS = false;
    private static String m_UAOS = C_EMPTY_STRING;
    /**
     * Each part needs digits, a '.', then digits, with optional leading signs and no spaces. For
     * example "40.7,-74.0" matches, but "40,-74" does not.
     */
    private static Pattern patLatLon = Pattern.compile("[\\+-]*\\d+\\.\\d+,[\\+-]*\\d+\\.\\d+");
    
    /**
     * Returns false for null or empty input. matches() requires the whole string to fit the
     * pattern, not just a substring.
     */
    public static boolean validLatLon(String sLatLon) {
    	boolean bRet = false;
    	if (sLatLon != null && sLatLon.length() != 0) {
	    	Matcher m = patLatLon.matcher(sLatLon);
	    	if (m != null && m.matches())
	    		bRet = true;
    	}
    	return bRet;
    }
    
	/**
	 * Only the UAOS key yields a value; any other name returns an empty string. The value is built
	 * from the os.version system property on first use and then reused. A null name throws because
	 * equals is called on it.
	 */
	public static String getPropDefault(String sName) {
		String sRet = "";
        if (sName.equals(C_UAOS)) {
    		if (!m_setUAOS) {
    			m_UAOS = "Java/Android - Version (" + System.getProperty("os.version") + "); Carrier (none); ";
    			m_setUAOS = true;
    		}
    		sRet = m_UAOS;
    	}
        return sRet;
    }

	public static String getProperty(String sName) {
    	return getPropDefault(sName);
    }
	
	/**
	 * Adds up the per-character widths that Paint.getTextWidths reports, over only the count it
	 * returns. An empty string gives 0.
	 */
	public static float stringWidth(Paint p, String s) {
		float[] widths = new float[s.length()];
		float fRes = 0;
		int nChars = p.getTextWidths(s, widths);
		for (int i = 0; i < nChars; ++i) {
			fRes += widths[i];
		}
		return fRes;
	}
	
    /**
     * When the relative URL contains no ':', it is resolved against the directory of the base URL,
     * and the result replaces sRelIn, which is what is returned. Otherwise sRelIn comes back as
     * passed.
     */
    public static String CombineUrl(String sBaseIn, String sRelIn) {
    	String sBase;
    	String sRel = sRelIn;
    	
    	boolean bDone;
    	int ix = sRelIn.indexOf(":");
    	if ((ix == -1) || (sRelIn.substring(0, ix) == C_HTTP) || (sRelIn.substring(0, ix) == C_HTTPS)) {
    		ix = sBaseIn.lastIndexOf(C_SLASH.charAt(0));
	    	if (sBaseIn.charAt(ix - 1) == C_SLASH.charAt(0)) {
	    		if (sBaseIn.length() > ix + 1)
	    			sBase = sBaseIn + C_SLASH;
	    		else
	    			sBase = sBaseIn;
	    	}
	    	else
	    		sBase = sBaseIn.substring(0, ix + 1);
	
            int ixEndDomain;
			ixEndDomain = sBase.indexOf(C_SLASHSLASH) + C_SLASHSLASH.length();
			ixEndDomain = sBase.indexOf(C_SLASH.charAt(0), ixEndDomain);   // end of host domain name
			
	    	ix = sRel.indexOf(C_SLASHSLASH);
	    	// A relative URL such as "//cdn/x" keeps the base's scheme: "http:" + "//cdn/x".
	    	if (ix == 0) {   // double forward slash (adopt protocol http/https)
	    		ix = sBase.indexOf(C_SLASHSLASH);
	    		if (ix >= 0) {
	    			sBase = sBase.substring(0, ix) + sRel;
	    		}
	    	} else if (ix != -1) {       // double slash further in: use the relative url as is
	            sBase = sRel;
	    	}
	    	else if ((sRel.length() > 0) && (sRel.charAt(0) == C_SLASH.charAt(0))) {   // single leading '/'
	    			sBase = sBase.substring(0, ixEndDomain) + sRel;
	    	} else {
		    	bDone = false;
		    	while ( (!bDone) && (sRel.length() > 0) && (sRel.indexOf(C_SLASH.charAt(0)) >= 0) ) {
		    		if (sRel.startsWith(C_DOTSLASH)) {
		    			sRel = sRel.substring(2);
		    		}
		    		else if (sRel.startsWith(C_DOTDOTSLASH)) {
			    		ix = sBase.lastIndexOf(C_SLASH.charAt(0), sBase.length() - 2);
			    		if (ix >= ixEndDomain)
			    			sBase = sBase.substring(0, ix + 1);
			    		sRel = sRel.substring(3);
		    		} else
		    			bDone = true;
		    	}
		    	// Whatever is left after the dot segments is appended to the adjusted base.
		    	if (sRel.length() > 0)
		    		sBase += sRel;
	    	} // !doublewhack check
	    	sRelIn = sBase;
    	} // !":" check
    	return sRelIn;
    }

	
	
	/**
	 * ASCII letters and digits plus - _ . ~ @ count as safe and pass through UrlEncode unchanged.
	 * Every other char, including non-ASCII letters, is escaped.
	 */
	public static boolean IsSafeChar(char ch)
	{
	    if (ch >= '0' && ch <= '9' ||
	        ch >= 'a' && ch <= 'z' ||
	        ch >= 'A' && ch <= 'Z')
	    {
	        return true;
	    }
	    switch (ch)
	    {
	        case '-':
	        case '_':
	        case '.':
	        case '~':
	        case '@':
	            return true;
	        default:
	            return false;
	    }
	}

	/**
	 * Lowercase hex digits, indexed by a 4-bit value.
	 */
	public static final String C_HexChars = "0123456789abcdef";

	/**
	 * A space becomes '+' and an unsafe char becomes '%' plus two hex digits taken from its low
	 * eight bits. For example '/' (0x2F) becomes "%2f".
	 */
	public static String UrlEncode(String sIn) 
	{
	    // Reserves 20% extra capacity for escapes, so a length of 10 reserves 12. StringBuffer
	    // still grows past this if needed.
	    int lenAlloc = sIn.length();
	    if (lenAlloc > 0) 
	    	lenAlloc += (lenAlloc / 5);
	    
	    StringBuffer sb = new StringBuffer(lenAlloc);
	
	    for (int i = 0; i < sIn.length(); ++i)
	    {
	        char ch = sIn.charAt(i);
	        if (ch == ' ')
	        {
	            sb.append('+');
	        }
	        else if (!IsSafeChar(ch))
	        {
	            sb.append('%');
	            sb.append(C_HexChars.charAt((ch >> 4) & 0xF));
	            sb.append(C_HexChars.charAt(ch & 0xF));
	        }
	        else
	        {
	            sb.append(ch);
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Takes the low byte of each char as one raw byte and decodes the bytes as UTF-8, so chars
	 * 0xC3 0xA9 become "é". If String construction throws, the input is returned unchanged.
	 */
	public static String Utf8Decode( String sChars )
	{
		String sRet = sChars;
		int length = sChars.length();
		byte[] raw = new byte[length]; 
		for (int i = 0; i < length; ++i)
			raw[i] = (byte) sChars.charAt(i);
		
		try {
			sRet = new String( raw, 0, length, C_UTF8 );
		} catch( Exception ex ) {
			// sRet still set to return string
		}
		return sRet;
	}
	
	/**
	 * Letters, digits, space, the listed unreserved marks and any other char up to 0x7F are copied
	 * unchanged. Higher chars are expanded into their UTF-8 byte sequence, one byte per output
	 * char, which is the inverse of Utf8Decode.
	 */
	public static String Utf8Encode(String aBuffer) {       
         StringBuffer sbuf = new StringBuffer();       

         int len = aBuffer.length(); 
         for (int i = 0; i < len; i++) {           
                 int ch = aBuffer.charAt(i);       
                 if (65 <= ch && ch <= 90) { // 'A'..'Z'         
                         sbuf.append((char)ch);       
                 }      
                 else if (97 <= ch && ch <= 122) { // 'a'..'z'         
                         sbuf.append((char)ch);       
                 }     
                 else if (48 <= ch && ch <= 57) { // '0'..'9'         
                         sbuf.append((char)ch);       
                 }     
                 else if (ch == 32) { // space         
                         sbuf.append(' ');       
                 }     
                 else if (ch == 45 || ch == 95 // unreserved ('-' or '_')       
                          || ch == 46 || ch == 33 // unreserved ('.' or '!')      
                          || ch == 126 || ch == 42 // unreserved ('~' or '*')      
                          || ch == 39 || ch == 40 || ch == 41) { // unreserved ('\''  or '(' or ')')         
                         sbuf.append((char)ch);  
                 }      
                 else{
                         // ASCII punctuation not matched above lands here and is copied as is, so
                         // this method adds no percent escapes.
                         if (ch <= 0x007f) {             
                                 int cval1 = ch;
                                 sbuf.append((char)cval1);         
                         }      
                         else if (ch <= 0x07ff) { 
                                 // Two-byte form, e.g. 'é' (0xE9): 0xE9>>6 = 3, OR 0xC0 gives
                                 // 0xC3; 0xE9&0x3F = 0x29, OR 0x80 gives 0xA9.
                                 int cval1 = (ch >> 6) | 0x00c0;
                                 sbuf.append((char)cval1);
                                 int cval2 = (ch & 0x3f) | 0x0080;
                                 sbuf.append((char)cval2);
                         }
                         else {
                                 // Three-byte form, e.g. 0x20AC gives 0xE2, then (0x82&0x3F)|0x80
                                 // = 0x82, then 0x2C|0x80 = 0xAC.
                                 int cval1 = (ch >> 12) | 0x00e0;
                                 sbuf.append((char)cval1);
                                 int cval2 = ((ch >> 6) & 0x3f) | 0x0080;
                                 sbuf.append((char)cval2);
                                 int cval3 = (ch & 0x3f) | 0x0080;
                                 sbuf.append((char)cval3);
                         }       
                 } 
         } 
         return sbuf.toString(); 
      }
	
	/**
	 * The host is the text between "//" and the next '/', so a URL with no '/' after the host
	 * gives false. The three domain constants are tried in order, and only the first one that
	 * occurs anywhere in the URL is checked. It matches when that occurrence ends exactly at the
	 * end of the host and is preceded by '.' (a subdomain) or directly by "//".
	 */
	public static boolean isBoopsieDomain(String aUrl) {
		boolean bBoopsieDomain = false;
	    	int ixDblWhack = aUrl.indexOf(C_SLASHSLASH);
	    	if (ixDblWhack != -1) {
	    		int ixSlash = aUrl.substring(ixDblWhack + "//".length()).indexOf('/');
	    		if (ixSlash != -1) {
	    			ixSlash += ixDblWhack + "//".length();
	    			
	    			int ixDomain = aUrl.indexOf(C_BOOPSIE_DOT_COM);
	        		if (ixDomain != -1) {
	        			if (ixDomain == ixSlash - C_BOOPSIE_DOT_COM.length()) {
		    				if (aUrl.charAt(ixDomain - 1) == '.')
		    					bBoopsieDomain = true;
		    				else if (ixDblWhack == ixDomain - 2)
		    					bBoopsieDomain = true;
	        			}
		    		}
	        		else {
		    			ixDomain = aUrl.indexOf(C_BOOPSIE_DOT_MOBI);
		        		if (ixDomain != -1) {
		        			if (ixDomain == ixSlash - C_BOOPSIE_DOT_MOBI.length()) {
			    				if (aUrl.charAt(ixDomain - 1) == '.')
			    					bBoopsieDomain = true;
			    				else if (ixDblWhack == ixDomain - 2)
			    					bBoopsieDomain = true;
		        			}
			    		}
		        		else {
			    			ixDomain = aUrl.indexOf(C_BOOPSIE_DOT_BELRABEX_DOT_COM);
			        		if (ixDomain != -1) {
			        			if (ixDomain == ixSlash - C_BOOPSIE_DOT_BELRABEX_DOT_COM.length()) {
				    				if (aUrl.charAt(ixDomain - 1) == '.')
				    					bBoopsieDomain = true;
				    				else if (ixDblWhack == ixDomain - 2)
				    					bBoopsieDomain = true;
			        			}
				    		}
		        		}
	        		}
	    		}
	    	}
		return bBoopsieDomain;
	}
	/**
	 * Lowercases the URL and looks for the fixed http prefix anywhere in it. The two methods below
	 * work the same way.
	 */
	public static boolean isAndroidMarketLink(String aUrl) {
		return (aUrl.toLowerCase().indexOf("http://market.android.com/details?id=") != -1);
	}
	public static boolean isYouTubeWatch(String aUrl) {
		return (aUrl.toLowerCase().indexOf("http://www.youtube.com/watch?v=") != -1);
	}

	public static boolean isBitLyUrl(String aUrl) {
		return aUrl.toLowerCase().indexOf("http://bit.ly") != -1;
	}
}
