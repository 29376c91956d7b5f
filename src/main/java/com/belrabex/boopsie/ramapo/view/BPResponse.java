/*
 * Builds an HTTP response byte by byte into growable header and content buffers, then decodes each
 * as UTF-8 in FinalizeHeader and FinalizeContent. The status code, Content-Length and chunked
 * queries parse the decoded Header string, so FinalizeHeader must run before them. Reset clears
 * lengths, flags and strings but keeps the allocated buffers, so one instance can be reused across
 * responses. The public counters and flags are left to the caller, apart from Reset and
 * TransferEncodingChunked.
 */
package com.belrabex.boopsie.ramapo.view;

public class BPResponse
{
	/**
	 * Growth steps: each full buffer grows by exactly this many bytes.
	 */
	private static final int CN_HEADER_ALLOC = 1024;
	private static final int CN_CONTENT_ALLOC = 4096;

	// Constants
	private static String C_CONTENT_LENGTH_COLON = "Content-Length:";
	private static String C_TRANSFER_ENCODING = "Transfer-Encoding:";
	private static String C_CHUNKED = "chunked";
	
	// member variables
	int _iHeaderAlloc;
	int _iContentAlloc;

	int _iHeaderLen;
	int _iContentLen;
	
	byte[] headerB;
	byte[] contentB;
	
	/**
	 * Largest length ever reached; Reset does not clear these.
	 */
	int _iHeaderMax;
	int _iContentMax;
	
	public int iCharCount;
	public int iContentLength;
	public boolean bCheckingForHeader;
	// bChecked<name> indicates a check has successfully taken place.
	public boolean bCheckedChunked;
	/**
	 * Cached result of TransferEncodingChunked, valid only while bCheckedChunked is true.
	 */
	public boolean bIsChunked;

	String Header;
	String Content;

	// constructor
	public BPResponse()
	{
		super();
		
		_iHeaderAlloc = CN_HEADER_ALLOC;
		_iContentAlloc = CN_CONTENT_ALLOC;

		headerB = new byte[_iHeaderAlloc];
		contentB = new byte[_iContentAlloc];
		
		_iHeaderMax = 0;
		_iContentMax = 0;
		
		Reset();
	}
	
	public void Reset()
	{
		bCheckedChunked = false;
		bIsChunked = false;
		iCharCount = 0;
		iContentLength = 0;
		_iHeaderLen = 0;
		_iContentLen = 0;
		bCheckingForHeader = true;
		Header = "";
		Content = "";
	}
	
	/**
	 * When the buffer is full it grows by 1024, the old bytes are copied, and then the byte is
	 * stored. Adding the 1025th byte, for example, enlarges the buffer to 2048.
	 */
	public void AddToHeader(byte b)
	{
		if ( _iHeaderLen < _iHeaderAlloc )
		{
			headerB[ _iHeaderLen ] = b;
		}
		else
		{
			// grow the buffer
			byte[] tmp;
			
			tmp = new byte[ _iHeaderAlloc + CN_HEADER_ALLOC ];
			_iHeaderAlloc += CN_HEADER_ALLOC;
			for( int i = 0; i < _iHeaderLen; i++ )
			{
				tmp[i] = headerB[i];
			}
			tmp[ _iHeaderLen ] = b;
			
			headerB = tmp;
		}
		
		_iHeaderLen++;
		if ( _iHeaderLen > _iHeaderMax )
		{
			_iHeaderMax = _iHeaderLen;
		}
	}

	public void AddToContent(byte b)
	{
		if ( _iContentLen < _iContentAlloc )
		{
			contentB[ _iContentLen ] = b;
		}
		else
		{
			// grow the buffer
			byte[] tmp;
			
			tmp = new byte[ _iContentAlloc + CN_CONTENT_ALLOC ];
			_iContentAlloc += CN_CONTENT_ALLOC;
			for( int i = 0; i < _iContentLen; i++ )
			{
				tmp[i] = contentB[i];
			}
			tmp[ _iContentLen ] = b;
			
			contentB = tmp;
		}
		
		_iContentLen++;
		if ( _iContentLen > _iContentMax )
		{
			_iContentMax = _iContentLen;
		}
	}

	public void FinalizeHeader()
	{
		try
		{
			// Only the first _iHeaderLen bytes are decoded; a decoding exception leaves Header
			// empty.
			Header = new String( headerB, 0, _iHeaderLen, BBUtils.C_UTF8 );
		} 
		catch (Exception e)
		{
			Header = "";
		}
	}
	
	public void FinalizeContent()
	{
		try
		{
			// Empty content skips decoding and yields "".
			if ( _iContentLen > 0 )
				Content = new String( contentB, 0, _iContentLen, BBUtils.C_UTF8 );
			else
				Content = "";
		} 
		catch (Exception e)
		{
			Content = "";
		}
	}
	
	/**
	 * Reads digits from index 9, just after the nine-character "HTTP/1.x ". For "HTTP/1.1 404 Not
	 * Found" the result is 404. Any other start gives 0.
	 */
	public int getResponseCode()
	{
		int iret = 0;
		int len = Header.length();
		// Parse response status code from the status line
		if(		Header.startsWith( BBUtils.C_HTTP_1_DOT_1 ) 
			||	Header.startsWith( BBUtils.C_HTTP_1_DOT_0 ) )
		{
			for( int ix = 9 ; ix < len && Header.charAt(ix) >= '0' && Header.charAt(ix) <= '9' ; ix++ )
			{
				iret *= 10 ;
				iret += Header.charAt(ix) - '0';
			}
		}
		return iret;
	}
	
	/**
	 * Case-sensitive search for the first occurrence of the name, then skips spaces and
	 * accumulates digits. "Content-Length: 512\r\n" gives 512; a missing header or a non-digit
	 * value gives 0.
	 */
	private int getHeaderLongValue( String sHeaderName )
	{
		int iValue = 0;
		int ixStart = Header.indexOf( sHeaderName );
		if ( ixStart >= 0 )
		{
			// Found header name, now read value
			ixStart += sHeaderName.length();
			while ( ixStart < Header.length() && Header.charAt(ixStart) == ' ' )
			{
				ixStart++;
			}
			if ( ixStart < Header.length() )
			{
				char c = Header.charAt(ixStart);
				while ( ixStart < Header.length() && Character.isDigit(c) )
				{
					iValue *= 10;
					iValue += Character.digit(c, 10);
					ixStart++;
					if ( ixStart < Header.length() )
						c = Header.charAt(ixStart);
				}
			}
		}
		return iValue;
	}
	
	/**
	 * Returns the text after the name and leading spaces, up to CR or LF. "Transfer-Encoding:
	 * chunked\r\n" gives "chunked"; trailing spaces are kept.
	 */
	private String getHeaderStringValue( String sHeaderName )
	{
		StringBuilder sb = new StringBuilder();
		int ixStart = Header.indexOf( sHeaderName );
		if ( ixStart >= 0 )
		{
			// Found header name, now read value
			ixStart += sHeaderName.length();
			while ( ixStart < Header.length() && Header.charAt(ixStart) == ' ' )
			{
				ixStart++;
			}
			if ( ixStart < Header.length() )
			{
				char c;
				while ( ixStart < Header.length() )
				{
					c = Header.charAt(ixStart);
					if ( c == '\r' || c == '\n' )
						break;
					sb.append(c);
					ixStart++;
				}
			}
		}
		return sb.toString();
	}
	
	public int GetContentLength()
	{
		return getHeaderLongValue( C_CONTENT_LENGTH_COLON );
	}
	
	/**
	 * Computed once per Reset. The value must equal "chunked" exactly, so a different case or
	 * extra tokens count as not chunked.
	 */
	public boolean TransferEncodingChunked()
	{
		if ( !bCheckedChunked )
		{
			bIsChunked = getHeaderStringValue( C_TRANSFER_ENCODING ).equals(C_CHUNKED);
			bCheckedChunked = true;
		}
		return bIsChunked;
	}
}
