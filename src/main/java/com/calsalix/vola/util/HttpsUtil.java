/*
 * Sends one form POST over HTTPS, optionally with file uploads, and hands the reply to a callback
 * as a JSONObject. Callers queue fields, files and optional progress views, then doInBackground
 * builds the body in sb, either multipart or URL-encoded depending on contentType, and streams it
 * in chunks. It reads the response into one string, or returns a {"returnCode": ...} JSON on
 * error. The session cookie is static, so every instance sends it and a SESSION= Set-Cookie reply
 * replaces it. Upload progress counts bytes written against mMaxSize.
 */
package com.calsalix.vola.util;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpsUtil extends AbsHttpUtil {
	
	private static  boolean	mLoginFlag		= false;
	/**
	 * Shared by all instances; holds the whole Set-Cookie header value, which is sent back
	 * unchanged as the Cookie header.
	 */
	private static 	String	sessionId		= null;
	
	private String			mUrl			= null;
	private AsyncCallBack	mCallBack		= null;
	private Context			mContext		= null;
	private Define.CONTENT_TYPE	contentType	= Define.CONTENT_TYPE.MULTIPART;
	private int				mTimeout		= Define.CONNECT_TIME_OUT;
	
	private String 			crlf 			= "\r\n";
	private String 			twoHyphens 		= "--";
	/**
	 * Fixed per instance at construction so the Content-Type header and every part delimiter use
	 * the same boundary.
	 */
	private String 			boundary 		= "---------------------------" + DateTimeUtil.getTimeStamp();
	/**
	 * Body text that makeField and makeMultipartField append to; neither clears it.
	 */
	private StringBuffer 	sb  			= null;
	private HashMap<String,File> fileHm     = null;
	private HashMap<String,String> fieldHm = null;
	private HashMap<String, ArrayList<String>> arrFieldHm = null;
	
	private ListView 		mListView		= null;
	private int				mPosition		= -1;
	private int				mProgressrid	= -1, mFileUpInfoid	= -1;
	private int				mMaxSize		= 0;
	private ProgressBar		mProgress		= null;
	private TextView		mFileUpInfo		= null;
	
	public HttpsUtil(Context context, AsyncCallBack callback, String url, Define.CONTENT_TYPE type) {
		
		mContext		=	context;
		mCallBack		=	callback;
		mUrl			=	url;
		
		sb     			= new StringBuffer();
		fileHm 			= new HashMap<String, File>();
		fieldHm 		= new HashMap<String, String>();
		arrFieldHm		= new HashMap<String, ArrayList<String>>();
		
		contentType = type;
	}

	@Override
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	@Override
	public void setContentType(Define.CONTENT_TYPE type) {
		contentType = type;
	}
	
	@Override
	public void addFormField(String name, String value) {
		this.fieldHm.put(name, value);
	}
	
	@Override
	public void addArrFormField(String name, String value) {
		
		// A repeated name gets one list, so each value becomes its own part or pair in insertion
		// order: adding "tag"→"a" then "tag"→"b" gives tag=a&tag=b&.
		ArrayList<String> arrList =  this.arrFieldHm.get(name);
		if (arrList == null) {
			arrList = new ArrayList<String>();
			this.arrFieldHm.put(name, arrList);
		}
		arrList.add(value);
	}

	@Override
	public void makeMultipartField() {
		
		String name 		= null;
		String value 		= null;
		ArrayList<String> arrList 	= null;
		
		// HashMap key order is unspecified, so parts carry no guaranteed order; scalar fields
		// always precede array fields.
		Iterator<String> iter 		= fieldHm.keySet().iterator();
		Iterator<String> arrIter 	= arrFieldHm.keySet().iterator();
		
		//input text or radio
		while(iter != null && iter.hasNext()) {
			name  = iter.next();
			value = fieldHm.get(name);
			sb.append(twoHyphens + boundary + crlf);
			sb.append("Content-Disposition: form-data; name=\"" + name + "\"").append(crlf);
			sb.append("Content-Type: text/plain; charset=utf-8").append(crlf);
			sb.append(crlf);
			sb.append(value).append(crlf);
		}
		
		//array input text or radio
		while(arrIter != null && arrIter.hasNext()) {
			name  		= arrIter.next();
			arrList 	= arrFieldHm.get(name);
			for(int i = 0; i < arrList.size(); i++) {
				sb.append(twoHyphens + boundary + crlf);
				sb.append("Content-Disposition: form-data; name=\"" + name + "\"").append(crlf);
				sb.append("Content-Type: text/plain; charset=utf-8").append(crlf);
				sb.append(crlf);
				sb.append(arrList.get(i)).append(crlf);
			}
		}
	}
	
	@Override
	public void makeField() {
		
		String name			= null;
		String value		= null;
		ArrayList<String> arrList	= null;
		
		Iterator<String> iter 		= fieldHm.keySet().iterator();
		Iterator<String> arrIter 	= arrFieldHm.keySet().iterator();
		
		//input text or radio
		while(iter != null && iter.hasNext()) {
			name  = iter.next();
			value = fieldHm.get(name);
			try {
				// Only the value is URL-encoded, not the name, and every pair ends with '&':
				// fields {id:"7"} give "id=7&". If encoding fails, the error is printed and that
				// pair is dropped.
				sb.append(String.format("%s=%s&", name, URLEncoder.encode(value, "utf-8")));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		//array input text or radio
		while(arrIter != null && arrIter.hasNext()) {
			name  		= arrIter.next();
			arrList 	= arrFieldHm.get(name);
			for(int i = 0; i < arrList.size(); i++) {
				try {
					sb.append(String.format("%s=%s&", name, URLEncoder.encode(arrList.get(i), "utf-8")));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void addFileField(String fieldName, File uploadFile) {
		fileHm.put(fieldName, uploadFile);
	}
	
	@Override
	public void writeFileField(DataOutputStream oos, String fieldName, File uploadfile) throws IOException {
		
		String filename = uploadfile.getName();
        oos.writeBytes(twoHyphens + boundary + crlf);
        // Encoded as UTF-8 because writeBytes keeps only the low byte of each char, which would
        // corrupt non-ASCII filenames.
        oos.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"" + crlf).getBytes("UTF-8"));
        // The MIME type is guessed from the filename extension; an unrecognised extension falls
        // back to application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        oos.writeBytes("Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + crlf);
        oos.writeBytes("Content-Transfer-Encoding: binary" + crlf);
        oos.writeBytes(crlf);

        FileInputStream fis = new FileInputStream(uploadfile);
        try {
	        byte[] buffer = new byte[4096];
	        int bytes = 0;
	        int cnt   = 0;
	        
	        // Called before each publish so a ListView row that scrolls into view mid-upload can
	        // still be bound; once mProgress is set it returns at once.
	        progressSetting();
	        publishProgress(0);
	        
	        while (true) {
				bytes = fis.read(buffer);
				if (bytes == -1)
					break;
				
				oos.write(buffer, 0, bytes);
				
				// cnt is the running byte total, so with 4096-byte reads of a 10000-byte file the
				// values published are 4096, 8192, 10000.
				cnt = cnt + bytes;
				
				progressSetting();
				publishProgress(cnt);
			}
	        
			// Always ends at mMaxSize so the bar fills and hides even if the file size differs
			// from the declared maximum.
			publishProgress(mMaxSize);
			
			oos.writeBytes(crlf);
	        oos.flush();
        } finally {
	        fis.close();
        }
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		if (mProgress != null) {
			
			// With mMaxSize 10000, a value of 4096 shows the bar and 10000 hides it; the label
			// shows the byte count as a size string.
			if (values[0] < mMaxSize)
				mProgress.setVisibility(View.VISIBLE);
			
			mProgress.setProgress(values[0]);
			
			if (values[0] >= mMaxSize)
				mProgress.setVisibility(View.INVISIBLE);
		}
		
		if (mFileUpInfo != null) {
			mFileUpInfo.setText(StringUtil.getFileSizeStr(values[0]));
		}
	}
	
	@Override
	public void setProgress(ProgressBar progress, int maxSize) {
		
		mProgress = progress;
		
		// The secondary progress is pinned at the maximum, so it sits behind the primary progress
		// as a full track.
		mProgress.setMax(maxSize);
		mProgress.setSecondaryProgress(maxSize);
		mMaxSize = maxSize;
	}
	
	@Override
	public void setProgress(ListView lv, int position, int progressId, int fileUpInfoId, int maxSize) {
		
		// Only ids are stored here; progressSetting looks the views up during the upload.
		mListView		= lv;
		mPosition		= position;
		mProgressrid	= progressId;
		mFileUpInfoid	= fileUpInfoId;
		mMaxSize  		= maxSize;
	}
	
	private void progressSetting() {
		
		if (mListView == null || mProgress != null)
			return;
		
		// Converts the adapter position to a child index: position 12 with first visible 10 gives
		// child 2. If the row is off screen, v is null and nothing is bound yet.
		View v = mListView.getChildAt(mPosition - mListView.getFirstVisiblePosition());
		
		if (v == null)
			return;
		
		mProgress = v.findViewById(mProgressrid);
		
		if (mProgress == null)
			return;
		
		mProgress.setMax(mMaxSize);
		mProgress.setSecondaryProgress(mMaxSize);
		
		if (v.findViewById(mFileUpInfoid) != null) {
			mFileUpInfo = v.findViewById(mFileUpInfoid);
		}
	}
	
	@Override
	public void setFileUpInfo(TextView upInfoTv) {
		mFileUpInfo = upInfoTv;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
		String result = "";
		
		HttpURLConnection 	conn 	= null;
		DataOutputStream 	dos		= null;
		BufferedReader 		in 		= null;
		
		InputStream			is		= null;
		
		try {

			URL url = new URL(mUrl);
			
			// Replaces the default socket factory for all HttpsURLConnection instances before this
			// connection is opened.
			installTrustManager();
			
			// An http URL yields a non-HTTPS connection, so this cast throws, and the exception
			// ends up as ERROR_SEND_MESSAGE.
			conn = (HttpsURLConnection) url.openConnection();

			conn.setReadTimeout(mTimeout);
			conn.setConnectTimeout(mTimeout);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "close");
			
			if (contentType == Define.CONTENT_TYPE.MULTIPART) {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			
			// stream the request body in 4 KB chunks
			conn.setChunkedStreamingMode(1024 * 4);
			
			// An empty stored cookie is treated like no cookie.
			if (sessionId != null && !sessionId.isEmpty())
				conn.setRequestProperty("Cookie", sessionId);
			
			dos = new DataOutputStream(conn.getOutputStream());
			
			if (contentType == Define.CONTENT_TYPE.MULTIPART) {
				
				makeMultipartField();
				dos.write(sb.toString().getBytes("UTF-8"));
				
				Iterator<String> iter = fileHm.keySet().iterator();
				
				while(iter != null && iter.hasNext()) {
					String 	key				= iter.next();
					File 	uploadfile 		= fileHm.get(key);
					writeFileField(dos, key, uploadfile);
				}
				
				// The closing --boundary-- delimiter goes after all files and ends the multipart
				// body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				
			} else {
				makeField();
				dos.write(sb.toString().getBytes("UTF-8"));
			}
			
			// Closing the stream finishes the chunked request body before the response is read.
			dos.close();
			
			// For error statuses such as 404, HttpURLConnection's getInputStream throws
			// FileNotFoundException, which maps to ERROR_FILE_NOT_FOUND.
			conn.getResponseCode();
			
			is = conn.getInputStream();
			in = new BufferedReader(new InputStreamReader(is));
			
			String aLine;
			// Lines are joined without separators, so the newlines in the reply are lost.
			while ((aLine = in.readLine()) != null)
				result += aLine;

			// The cookie is updated only after the whole response has been read successfully.
			saveSessionId(conn);
			
			if (mCallBack != null) {
				// Gets the raw response string on the request's thread, and only on success; error
				// paths skip this callback.
				mCallBack.runInBackground(result);
			}
			
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result = makeErrorMsg(ERROR_SOCKET_TIMEOUT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = makeErrorMsg(ERROR_FILE_NOT_FOUND);
		} catch (UnknownHostException e) {
			// Unlike the other cases, this exception is not printed.
			result = makeErrorMsg(ERROR_UNKNOWN_HOST);
		} catch (Exception e) {
			e.printStackTrace();
			result = makeErrorMsg(ERROR_SEND_MESSAGE);
		} finally {
			
			try {
				
				if (conn != null)
					conn.disconnect();
				
				if (is != null)
					is.close();
				
				if (in != null)
					in.close();

				if (dos != null)
					dos.close();

			} catch (Exception e) {
				e.printStackTrace();
				if (result == null) {
					result = makeErrorMsg(ERROR_SEND_MESSAGE);
				}
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		
		super.onPostExecute(result);
		
		JSONObject object 	= null;
		
		try {
			
			// Error results are valid JSON, so the callback sees their returnCode; an unparseable
			// reply leaves object null, and the callback still gets null.
			object = new JSONObject(result);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mCallBack != null)
			mCallBack.onPostCallback(object);
	}
	
	private void saveSessionId(HttpURLConnection conn) {
    	String SET_COOKIE = "Set-Cookie";
		// only a SESSION cookie is kept
		if (conn.getHeaderField(SET_COOKIE) != null) {
			String cookie = conn.getHeaderField(SET_COOKIE);
			// The value is stored whole, attributes included; getHeaderField returns only the last
			// Set-Cookie header if several are sent.
			if (!cookie.startsWith("SESSION=")) {
				return;
			}
			sessionId = cookie;
		}
	}
    
    private String makeErrorMsg(String code) {
    	// A code "X" yields { "returnCode" : "X" }, the same shape onPostExecute parses.
    	return "{ \"returnCode\" : \"" + code + "\" }";
    }
    
    private static void installTrustManager() {
        // Install the platform's trust managers, which validate server certificate chains with its trust store
        try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, factory.getTrustManagers(), new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
	}    
    
	/**
	 * An empty string counts as present here, though doInBackground does not send it.
	 */
	public static boolean hasSessionId() {
		return sessionId != null;
	}
	
	public static void setSessionId(String sessionId) {
		HttpsUtil.sessionId = sessionId;
	}
	
	public static String getSessionId() {
		return sessionId;
	}
	
}
