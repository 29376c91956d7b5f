/*
 * Parses strings of space-separated tokens with parenthesized child lists, such as "c(255 0 0)",
 * into a tree in which each node holds one token and its children. NodeFromString makes a root
 * with no token and calls Parse on the unread rest of the string until all of it is consumed.
 * Parse returns the number of characters it used, with 0 meaning failure, and parses each nested
 * list by finding the matching ')' and recursing on that slice.
 */
package com.belrabex.boopsie.ramapo.Graphics;

import java.util.Vector;

public class ParenNode 
{
	Vector<ParenNode> _children = new Vector<ParenNode>();
	String _tid = null;
	int    _iVal = 0;
	
	public String TID() { return _tid; }
	public Vector<ParenNode> getChildren() { return _children; }
	
	public ParenNode() {}

	public ParenNode firstChild() {
		return (_children != null && _children.size() > 0) ? _children.elementAt(0) : null;
	}

	/**
	 * Returns the index of the ')' that closes the level already open, skipping nested pairs, or
	 * -1 if there is none; "b(c))" gives 4. The input must not be empty, because the first charAt
	 * runs before any length test.
	 */
	private static int scanToMatchingCloseParen(String sRest) {
		int iret = -1;		/* default to not found. */
		int i = 0;
		int level = 0;
		char c;
		int slen = sRest.length();
		
		do {
			c = sRest.charAt(i);
			if (c == ')') {
				if (level == 0) {
					iret = i;
					break;
				}
				else if (level > 0) {
					level--;
				}
				else {
					break;
				}
			}
			else if (c == '(') {
				level++;
			}
		}
		while (++i < slen);
		
		return iret;
	}
	
	/**
	 * Null input, an empty string, a Parse that consumes nothing or any exception gives null;
	 * "a(b) c(d)" takes two Parse calls that use 4 and then 5 characters.
	 */
	public static ParenNode NodeFromString(String sParenString) {
		ParenNode root = null;	/* assume invalid parens. */
		if (sParenString != null) {
			/* first time through, we create root and one node and validate the parse. */
			root = new ParenNode();
			int iTotalLen = sParenString.length();
			int ilen = 0;
			try {
				do {
					int itemp = Parse(root, sParenString.substring(ilen));
					if (itemp == 0) {
						root = null;
						break;
					}
					ilen += itemp;
				}
				while (ilen < iTotalLen);
			}
			catch (Exception e) {
				/* failed to complete. */
				root = null;
			}
		}	
		
		return root;
	}

	/**
	 * Adds a child to rootNode for each token. A token before '(' must be made only of letters,
	 * digits and dots and sit right against it, so "a (b)" and "(b)" both return 0.
	 */
	public static int Parse(ParenNode rootNode, String sParenString) {	/* recursive */
		int i=0; 
		int consumed = i;
		int len = sParenString.length();
		StringBuffer sb = new StringBuffer();
		ParenNode myNode = new ParenNode();
		rootNode._children.addElement(myNode);
		char c;
		if (i < len) {
			do {
				c = sParenString.charAt(i);
				if (c == '(') {
					if (sb.length() > 0) {
						myNode._tid = sb.toString();
						sb = new StringBuffer();
						int stidlen = myNode._tid.length();
						int k = 0;
						boolean bValidTid = true;
						
						/* Validate this as a TID */
						do {
							c = myNode._tid.charAt(k);
							if ((c >= 'a' && c <= 'z')
									|| (c >= 'A' && c <= 'Z')
									|| (c >= '0' && c <= '9')
									|| (c == '.')) {
							}
							else {
								bValidTid = false;
								break;
							}
						} while (++k < stidlen);
						if (!bValidTid) {
							break;
						}
						
						i++;	/* move to next char, expect terminator or child level */ 
						if (i < len) {
							int pend = scanToMatchingCloseParen(sParenString.substring(i));
							if (pend == -1) {
								/* return failure. */
								break;
							}
							// "x()" gives a node x with no children.
							if (pend == 0) {
								/* no children. */
								consumed = i+1;
								break;
							}
							// For "c(1 2)" the slice is "1 2)", which yields children "1" and "2",
							// so consumed becomes 2 + 4 = 6.
							String sRest = sParenString.substring(i, i + pend + 1);
							int iiSubLen = 0;
							do {
								int subLen = Parse(myNode, sRest.substring(iiSubLen));
								if (subLen == 0) {
									iiSubLen = 0;
									break;	/* invalid. */
								}
								iiSubLen += subLen;
							} 
							while (iiSubLen < sRest.length());
							
							if (iiSubLen == 0) {
								break;
							}
							else {
								consumed = i + iiSubLen;
								break;
							}
						}
						else {
							return 0;			/* invalid. */
						}
					}
					else {
						break;			/* invalid. */
					}
				}
				else if (c == ')') {
					if (sb.length() > 0) {
						myNode._tid = sb.toString();
						sb = new StringBuffer();
					}
					else {
						// A ')' with no pending token, like the last one in "b(c))", adds nothing,
						// so its empty slot is removed.
						rootNode._children.removeElement(myNode);
					}
					consumed = i+1;
					break;
				}
				else if (c == ' ' && sb.length() == 0) {
				}
				else if (c == ' ') {
					/* separator. */
					myNode._tid = sb.toString();
					sb = new StringBuffer();
					myNode = new ParenNode();
					rootNode._children.addElement(myNode);
				}
				else {
					/* otherwise, accumulate characters. */
					sb.append(c);
				}
				i++;
			} while (i < len);
			if (i >= len) {
				/* reached the end of the string. */
				consumed = i;
			}
			if (sb.length() > 0) {
				myNode._tid = sb.toString();
			}
			else if (myNode._tid == null) {
				// A trailing space, as in "x ", leaves an empty slot, which is dropped.
				rootNode._children.removeElement(myNode);
			}
		}
		return consumed;
	}
}
