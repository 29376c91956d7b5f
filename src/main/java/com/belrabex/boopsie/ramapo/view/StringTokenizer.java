package com.belrabex.boopsie.ramapo.view;

// splits a line into tokens at blanks, bars and newlines

public class StringTokenizer
{	
	String 	m_sLine;
	private int		m_ix;
	private int		m_iLen;
	private char	m_separator;

 	StringTokenizer(String sLine)
	{
		m_sLine = sLine;
		m_iLen = sLine.length();
		m_ix = 0;
		m_separator = 0;
	}
	
 	public boolean hasMoreTokens()
	{
		return m_ix < m_iLen;
	}
	
	public String nextToken()
	{
		// advance to blank, bar, newline or end, record type
		String s;
		int ixStart = m_ix;
		// A token runs up to the next blank, bar, newline or the end of the line.
		while (m_ix < m_iLen && m_sLine.charAt(m_ix) != ' ' && m_sLine.charAt(m_ix) != '|' && m_sLine.charAt(m_ix) != '\n')
		{
			++m_ix;
		}
		
		if (m_ix <  m_iLen)
		{
			// separator found
			m_separator = m_sLine.charAt(m_ix);
			int ixEnd = m_ix;
			// Bars and newlines are consumed with the token; a blank is left to come back as its
			// own token.
			if (m_separator != ' ')
			{
				++m_ix;
			}
			
			// A blank at the start of a token is returned as " ", so runs of blanks yield one " "
			// each.
			if (m_separator == ' ' && ixStart == ixEnd)
			{
				++m_ix;
				s = " ";
			}
			else
			{
				s = m_sLine.substring(ixStart, ixEnd);
			}
			
		}
		else
		{
			// line end
			m_separator = 0;
			s = m_sLine.substring(ixStart);
		}
		
		return s;
	}
	
	public boolean newlineSeparator()
	{
		// True only when the last token ended at a bar and text follows it.
		return m_ix < m_iLen && m_separator == '|';
	}
}
