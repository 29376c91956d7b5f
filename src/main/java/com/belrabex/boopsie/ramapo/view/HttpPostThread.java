/*
 * Runs a worker thread that takes callback tasks one at a time from a shared queue, POSTs each
 * task's data to its URL and scans the reply with a small tag state machine. Other threads add or
 * remove tasks and stop the worker; the queue's monitor guards the queue and the waiting flag.
 * From a 200 reply, hr lines set a source URL, a-tag lines report redirects and base64 img data is
 * decoded into bytes, each passed back through the task's callbacks.
 */
package com.belrabex.boopsie.ramapo.view;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class HttpPostThread extends Thread {
	private HttpURLConnection mConnection=null;
	private BufferedInputStream mInputStream=null;
	private Vector<HttpPostThreadCallback> taskQueue=new Vector<HttpPostThreadCallback>();
	private static final int CI_HTTP_TIMEOUT=30000;

	private Timer _discoTimer=null;
	private boolean bRunning=true;
	private boolean mCancel=false;
	private boolean bWaiting=false;
    private boolean bError;
    private int bufferLength;
    
	private static String C_ACCEPT_ENCODING="Accept-Encoding";
	private static String C_BASE="base";
	private static String C_HR="hr";
	private static String C_A="a";
	private static String C_IMG="img";
	private static String C_HREF_EQ_QUOTE="href=\"";
	private static String C_QUOTE_REDIRECT="\">redirect</a>";

	private static final int MAX_REDIRECTS=5;

	private ByteArrayOutputStream byteArray=null;
	/**
	 * Starting capacity for decoded images; it grows to the largest image seen so later buffers
	 * start big enough.
	 */
	private int maxByteArraySize=20*1024;
	private static String encodingTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private byte[] decodingTable = null;
	/**
	 * Holds up to four base64 values until a full group can be written as three bytes;
	 * bufferLength counts the filled slots.
	 */
	private int[]  buffer = new int[4];

	/**
	 * Builds the base64 reverse table: the 64 alphabet characters map to 0..63 and every other
	 * index maps to -1.
	 */
	public HttpPostThread() {
		int i;
		decodingTable = new byte[256];
		for( i=0; i<256; i++ ) {
			decodingTable[i]=-1;
		}
		for( i=0; i<64; i++ ) {
			decodingTable[(short)encodingTable.charAt(i)]=(byte)i;
		}
	}

	/**
	 * Errors are swallowed because the timer and stopThread call this from other threads to end
	 * the worker's connection.
	 */
	public void CancelStreams() {
		try {
			if( mInputStream != null ) {
				mInputStream.close();
				mInputStream=null;
			}
		} catch (IOException ioe) {
		}
		try {
			if( mConnection != null ) {
				mConnection.disconnect();
				mConnection=null;
			}
		} catch (Exception eIgnore) { }
	}

	public void run() {
		while(bRunning) {
			connect();
		}
	}
	private void cancelDiscoTimer() {
		if( _discoTimer!=null ) {
			_discoTimer.cancel();
			_discoTimer=null;
		}
	}

	/**
	 * The flag is cleared under the queue lock and a waiting worker is notified, so it wakes and
	 * leaves its loop; cancelling streams ends any request in progress.
	 */
	public void stopThread() {
		synchronized(taskQueue) {
			bRunning=false;
			if( bWaiting ) {
				taskQueue.notifyAll();
			}
		}
		cancelDiscoTimer();
		CancelStreams();
	}
	
	/**
	 * Takes the queue head under the lock, or waits while it is empty; the request runs outside
	 * the lock so addTask and removeTask are not blocked by network work.
	 */
	public void connect() {
		while(bRunning && !mCancel) {
			HttpPostThreadCallback task=null;
			synchronized(taskQueue) {
				if( taskQueue.size()>0 ) {
					task=taskQueue.elementAt(0);
					taskQueue.removeElementAt(0);
				} else if( bRunning ) {
					try {
						bWaiting=true;
						taskQueue.wait();
					} catch (InterruptedException eIgnore ) { }
					bWaiting=false;
				}
			}

			if( task != null )
				processTask(task);
		}
	}

	public boolean addTask(HttpPostThreadCallback task) {
		synchronized(taskQueue) {
			taskQueue.addElement(task);
			taskQueue.notifyAll();
		}
		return true;
	}
	
	public void removeTask(HttpPostThreadCallback task) {
		synchronized(taskQueue) {
			taskQueue.removeElement(task);
		}
	}
	
	private boolean processTask(HttpPostThreadCallback task) {
		boolean bRet;

		httpPostRequest(task);
		synchronized(taskQueue) {
			if( taskQueue.size()>0 )
				bRet=true;
			else
				bRet=false;
		}
		return bRet;
	}
	
	/**
	 * Scheduled for each request and closes the streams if the response code has not arrived
	 * within 30 seconds.
	 */
	private class ConnectionTimer extends TimerTask {
		@Override
		public void run() {
			CancelStreams();
		}
	}
		
	/**
	 * Flushes a partial group: two leftover values give one byte, three give two, and one is an
	 * error. For "TWE" the values 19, 22, 4 give 77 and then 353, which is written as its low byte
	 * 97.
	 */
	private void finalizeDecode() {
		if( bufferLength != 0 && byteArray != null ) {
			if( bufferLength == 1) {
				bError=true;
			} else {
				if( bufferLength > 1 ) {
					byteArray.write((buffer[0] << 2) | (buffer[1] >> 4));
				}
				if( bufferLength > 2 ) {
					byteArray.write((buffer[1] << 4) | (buffer[2] >> 2));
				}
				if( bufferLength > 3 ) {
					byteArray.write((buffer[2] << 6) | buffer[3]); // 3 of 4 bytes
				}
			}
		}
	}

	/**
	 * Tries up to three times while the task is in progress and the thread runs. A 200 reply ends
	 * the retries after parsing. Other codes and IOExceptions retry and report failure only on the
	 * last try. Any other exception reports failure at once, and finished follows the loop.
	 */
	public void httpPostRequest(HttpPostThreadCallback task)  {
		int istate=0;
		byte [] imageBytes;
		String sReq=task.getUrl();
		int redirects=0;
		int nformats=3;	// try up to three times
		int rc=0;
		boolean bDone=false;
		String encodedData = task.getPostData();
		int ic;
		char c;
		byte b;
		StringBuffer sbTok=new StringBuffer();
		int len=0;
		String sourceUrl="";

		for(int itries=0;
				task.getWorkInProgress() && bRunning && !bDone && itries < nformats; itries++) {
			cancelDiscoTimer();
			mConnection=null;
			mInputStream=null;

			try {
				String sUrl=sReq;
				redirects=0;
				if( bRunning && task.getWorkInProgress() && redirects < MAX_REDIRECTS ) {
					URL url = new URL(sUrl);
					mConnection = (HttpURLConnection) url.openConnection();
					mConnection.setDoOutput(true);
					HttpURLConnection.setFollowRedirects(true);
					mConnection.setRequestMethod("POST");
					
					mConnection.setRequestProperty(C_ACCEPT_ENCODING,"compress, gzip");
		// Send data
						
					OutputStreamWriter out = new OutputStreamWriter(mConnection.getOutputStream());
					out.write(encodedData);
					out.flush();
					out.close();
					// The timer covers only the wait for the response code and is cancelled in
					// finally, so it cannot close the later body read.
					Timer tmr = new Timer();
	    			tmr.schedule(new ConnectionTimer(),CI_HTTP_TIMEOUT);
					try {
						rc=mConnection.getResponseCode();
					} finally {
						tmr.cancel();
					}
				}
				// A 2002 reply is read to the end and discarded, without ending the retries or
				// reporting failure.
				if( rc == 2002 ) {
				// Drain the response without using it
					InputStream is = mConnection.getInputStream();
					String contentEncoding = mConnection.getHeaderField("Content-Encoding");
					
					if( contentEncoding!=null && contentEncoding.indexOf("gzip")!=-1 )
						is = new GZIPInputStream(is);
						
					mInputStream = new BufferedInputStream(is);
					do {
						ic = mInputStream.read();
					} while ( ic != -1 );
				} else
				if( rc == HttpURLConnection.HTTP_OK ) {
					InputStream is = mConnection.getInputStream();
					String contentEncoding = mConnection.getHeaderField("Content-Encoding");
					
					if( contentEncoding!=null && contentEncoding.indexOf("gzip")!=-1 )
						is = new GZIPInputStream(is);

					mInputStream = new BufferedInputStream(is);
					// States: 0 seeks '<', 1 collects letters of a tag name, 2 skips to '>', 3
					// reads an hr line, 4 an img line, 5 an a line, and 6 decodes base64 up to a
					// closing quote.
					istate=0;	// read looking for '<'
					sbTok=new StringBuffer();

					
					sourceUrl="";
					while( bRunning && task.getWorkInProgress() && (ic = mInputStream.read()) != -1 ) {
						c = (char)ic;
						switch(istate) {
						case 0:
							if( c == '<' ) {
								istate=1;
								sbTok=new StringBuffer();
							}
							break;
						case 1:
							if( (c>='a' && c<='z') || (c>='A' && c<='Z') )
								sbTok.append(c);
							else
							if( c=='>' || c==' ' ) {
								String token = sbTok.toString();
								if( token.equals(C_BASE) ) {
									istate=2;
                                } else if( token.equals(C_HR) ) {
									// An hr tag clears the source URL; only "<hr>" then takes the
									// rest of its line as the new URL.
									sourceUrl=null;
									if( c == '>' ) {
										sbTok=new StringBuffer();
										istate=3;
									} else {
										istate=0;	// read looking for '<'
									}
								} else if( token.equals(C_IMG) ) {
									sbTok=new StringBuffer();
									istate=4;	// read until line feed with stipulations
								} else if( token.equals(C_A) ) {
                                    sbTok=new StringBuffer();
                                    istate=5;	// read first token written.
                                } else {
									istate=2;
								}
								if( istate==2 && c=='>' ) {
									istate=0;
								}
							} else {
								istate=0;
							}
							break;
						case 2:
							if( c=='>' ) {
								istate=0;
							}
							break;
						case 3:
							if( c=='\n' ) {
								sourceUrl=sbTok.toString();
								istate=0;
							} else {
								sbTok.append(c);
							}
							break;
						case 4:		// img
							if( c=='\r' || c=='\n' ) {
								// The img line after the name and its space must be exactly this
								// prefix; the base64 text starts on the next line and runs to the
								// closing quote.
								if( sbTok.toString().equals("src=\"data:;base64,") ) {
									byteArray = new ByteArrayOutputStream(maxByteArraySize);
									bufferLength=0;
									bError=false;
									istate=6;	// decode
								} else {
									istate=0;
								}
							} else {
								sbTok.append(c);
							}
							break;
						case 5:		// a
							if( c=='\r' || c=='\n' ) {
								String sHref=sbTok.toString();
								int ixHref = sHref.indexOf(C_HREF_EQ_QUOTE);
								int ixRedir=sHref.indexOf(C_QUOTE_REDIRECT);
								if( ixHref != -1 && ixRedir != -1) {
									// The text between href=" and ">redirect</a> is the target, so
									// <a href="next">redirect</a> passes "next" along with the
									// current source URL.
									String sRedirect = sHref.substring(ixHref+C_HREF_EQ_QUOTE.length(), ixRedir);
									task.didFinishLoadingRedirect(sourceUrl, sRedirect);
									istate=0;
								} else {
									istate=0;
								}
							} else {
								sbTok.append(c);
							}
							break;
						case 6:		// decode
							if( c=='\r' || c == '\n' ) {
								// ignore these chars.
							} else 
							if( c == '"' ) {
								finalizeDecode();
								imageBytes = byteArray.toByteArray();
								len=byteArray.size();
								byteArray.close();
								if( len > maxByteArraySize )
									maxByteArraySize=len;
								if( !bError )
									task.didFinishLoadingData(sourceUrl, imageBytes);
								istate=0;
			    				} else {
								if( !bError && byteArray != null ) {
						           	if (c == '\0' || c == ' ' || c == '\t' || c=='\n' || c=='\r' || c == '=' ) {
						           		// whitespace and padding are skipped
						        	} else {
			    						// An invalid character marks the image bad; later
			    						// characters are ignored up to the closing quote and no
			    						// data callback is made.
			    						b = decodingTable[(short)c];
			    						if(b == -1) {
			    							bError=true;
			    						} else {

											buffer[bufferLength++] = b;
						        				
			    							if(bufferLength == 4) {
			    								// Four 6-bit values pack into 24 bits, written high
			    								// byte first: "TWFu" (19, 22, 5, 46) gives 5071214,
			    								// written as 77, 97, 110.
			    								int outBuff = 
			    									(buffer[0] & 0xff) << 18 |
			    									(buffer[1] & 0xff) << 12 |
			    									(buffer[2] & 0xff) <<  6 |
			    									(buffer[3] & 0xff);
			    								
			    								byteArray.write((byte) (outBuff >> 16));
			    								byteArray.write((byte) (outBuff >> 8));
			    								byteArray.write((byte) (outBuff));
			    								bufferLength = 0;
			    							}
			    						}
						        	}
								}
			    				}
							break;
						}
					}
					CancelStreams();

					bDone = true;
				} else {
		// Unhandled response value, try again.
					CancelStreams();
					if( itries == nformats-1 ) {
		// Ran out of attempts.
						bDone = true;
						task.didFailWithError(null);
					}
				}
				// An interrupt during this pause falls into the generic catch and ends the task
				// with a failure.
				Thread.sleep(100);
			} catch( IOException ioe ) {
				CancelStreams();
				if( itries == nformats-1 ) {
// Ran out of attempts.
					bDone = true;
					task.didFailWithError(ioe);
				}
			} catch( Exception eIgnore ) {
				bDone = true;
				task.didFailWithError(eIgnore);
			}
		}
		task.finished();
	}
}
