/*
 * Looks up header names and values either in an HttpResponse's header array or in a raw header
 * block split on CRLF, with the constructor fixing the source for every later lookup. For the raw
 * block, values are the text after the first colon with leading spaces removed.
 */
package com.belrabex.boopsie.ramapo.view;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpHeader {
	boolean _bUseHttp;
	Header [] amHeaders;
	private String[] asHeaders;
	
	HttpHeader(String sHeader ) {
		_bUseHttp = false;
		asHeaders = BPSocket.split(sHeader, "\r\n");
	}
	
	HttpHeader(HttpResponse httpc) {
		_bUseHttp = true;
		amHeaders = httpc.getAllHeaders(); 			
	}
	
	
	public String getHeaderField( String sField ) {
		if( _bUseHttp ) {
			for(int i=0; i<amHeaders.length; i++ ){ 
				if( amHeaders[i].getName().equals(sField) )
					return amHeaders[i].getValue();
			}
			return null;
		} else {
			String s=null;
			int ix=0;
			boolean bFound=false;
			String s1 = sField+":";
			// The line must start with the name plus a colon, compared case-sensitively;
			// "Content-Type:  text/html" yields "text/html", and a line with nothing after the
			// spaces yields null.
			while( !bFound && ix < asHeaders.length ) {
				if( asHeaders[ix].startsWith(s1) ) {
					int iat = asHeaders[ix].indexOf((int)':');
					if( iat != -1 ) {
						int len=asHeaders[ix].length();

						for(iat++;iat<len&&asHeaders[ix].charAt(iat)==' ';iat++);
						if( iat < len ) {
							s = asHeaders[ix].substring(iat);
						}
					}
					bFound=true;
				} else {
					ix++;
				}
			}
			return s;
		}
	}
	public String getHeaderField( int ix ) {
		String s=null;
		if( _bUseHttp ) {
			if( ix < amHeaders.length )
				s = amHeaders[ix].getValue();
			return s;
		}
		
		// Index 0 addresses the second split line, so the first line is never returned here;
		// indexes past the end give null.
		ix=ix+1;
		if( ix < asHeaders.length ) {
			int iat = asHeaders[ix].indexOf((int)':');
			if( iat != -1 ) {
				int len=asHeaders[ix].length();

				for(iat++;iat<len&&asHeaders[ix].charAt(iat)==' ';iat++);
				if( iat < len ) {
					s = asHeaders[ix].substring(iat);
				}
			}
		}
		return s;
	}
	
	public String getHeaderFieldKey(int ix) {
		String sKey=null;
		if( _bUseHttp ) {
			if( ix < amHeaders.length )
				sKey=amHeaders[ix].getName();
		} else {
			ix=ix+1;
			if( ix < asHeaders.length ) {
				int iat = asHeaders[ix].indexOf((int)':');
				if( iat != -1 ) {
					sKey = asHeaders[ix].substring(0,iat);
				}
			}
		}
		return sKey;
	}
}
