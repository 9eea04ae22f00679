/*
 * Sends one POST request per instance to a fixed URL, either as a multipart/form-data body (text
 * fields plus streamed files) or as a URL-encoded form, and passes the reply to an AsyncCallBack.
 * Callers queue text fields, repeated fields and files first. doInBackground then builds the body
 * into the shared buffer, streams it, reads the response text and copies cookies into the WebView
 * CookieManager, and onPostExecute parses that text as JSON for the callback. File uploads report
 * byte counts through publishProgress to a ProgressBar and an optional TextView, given directly or
 * found in a ListView row. A static session string is shared by all instances and sent as the
 * Cookie header.
 */
package com.calsalix.vola.util;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtil extends AbsHttpUtil {
    private final String crlf;
    private final String twoHyphens;
    /**
     * The boundary is built once per instance, so the Content-Type header and every part delimiter
     * in the body carry the same string.
     */
    private final String boundary;

    private HashMap<String, String> fieldHm;
    private HashMap<String, ArrayList<String>> arrFieldHm;
    private HashMap<String, File> fileHm;
    /**
     * Body text built by makeMultipartField or makeField and written in one piece by
     * doInBackground; nothing here clears it, so each build appends to what is already there.
     */
    private StringBuffer sb;

    private int mPosition = -1;     // ListView에 현재위치
    private int mProgressrid = -1;  // 진행바 아이디
    private int mFileUpInfoid = -1; // 업로드 진행 크기를 표시하는 TextView 아이디
    private ListView mListView;
    private ProgressBar mProgress = null;
    private TextView mFileUpInfo = null;

    /**
     * Error codes that doInBackground wraps with makeErrorMsg as the returnCode of a JSON reply,
     * one per caught exception type.
     */
    public final static String ERROR_FILE_NOT_FOUND = "-200";
    public final static String ERROR_SOCKET_TIMEOUT = "-100";
    public final static String ERROR_SEND_MESSAGE = "-300";
    public final static String ERROR_UNKNOWN_HOST = "-400";

    private String mUrl;

    private AsyncCallBack mCallBack;
    private Context mContext;
    private int mTimeout = Define.CONNECT_TIME_OUT;
    /**
     * Upper bound for the progress bar. It stays 0 until a setProgress overload is called, and
     * while it is 0 onProgressUpdate hides the bar on every update, since every value is at least
     * 0.
     */
    private int mMaxSize = 0;

    private Define.CONTENT_TYPE contentType = Define.CONTENT_TYPE.MULTIPART;

    private static boolean mLoginFlag = false;
    /**
     * Shared by every instance and sent verbatim as the Cookie header, so it must hold the full
     * name=value text.
     */
    private static String sessionId;

    public HttpUtil(Context context, AsyncCallBack callBack,  String URL, Define.CONTENT_TYPE contentType) {
        this.mContext = context;
        this.mCallBack = callBack;

        this.mUrl = URL;
        this.crlf = "\r\n";
        this.twoHyphens = "--";
        this.boundary = "---------------------------" + DateTimeUtil.getTimeStamp();

        this.sb = new StringBuffer();
        this.fileHm = new HashMap<String, File>();
        this.fieldHm = new HashMap<String, String>();
        this.arrFieldHm = new HashMap<String, ArrayList<String>>();

        this.contentType = contentType;
    }

    public void setTimeout(int timeout){
        this.mTimeout = timeout;
    }

    public void setContentType(Define.CONTENT_TYPE contentType) {
        this.contentType = contentType;
    }

    public void addFormField(String name, String value) {
        fieldHm.put(name, value);
    }

    /**
     * Each value becomes its own part (multipart) or its own key=value pair (URL-encoded) under
     * the same name; the list for a key is created with its first value.
     */
    public void addArrFormField(String key, String val) {
        ArrayList<String> list = null;
        if ((list = arrFieldHm.get(key)) == null) {
            list = new ArrayList<String>();
            arrFieldHm.put(key, list);
        }
        list.add(val);
    }

    /**
     * Appends one text part per field, then one per array value. For example, field a with value 1
     * becomes "--" plus the boundary and CRLF, the Content-Disposition and Content-Type lines, a
     * blank line, then 1 and CRLF. HashMap order means parts need not follow the order they were
     * added. The closing delimiter is written by doInBackground after the files.
     */
    public void makeMultipartField() {
        Iterator<String> iter = fieldHm.keySet().iterator();
        Iterator<String> arrIter = arrFieldHm.keySet().iterator();
        String key = null;
        String value = null;

        while ((iter != null) && (iter.hasNext())) {
            key = iter.next();
            value = fieldHm.get(key);

            sb.append(twoHyphens).append(boundary).append(crlf);
            sb.append("Content-Disposition: form-data; name=\"" + key + "\"").append(crlf);
            sb.append("Content-Type: text/plain; charset=utf-8").append(crlf);
            sb.append(crlf);
            sb.append(value).append(crlf);
        }

        while ((arrIter != null) && (arrIter.hasNext())) {
            key = arrIter.next();
            ArrayList<String> arrList = arrFieldHm.get(key);

            for (int i = 0; i < arrList.size(); i++) {
                sb.append(twoHyphens).append(boundary).append(crlf);
                sb.append("Content-Disposition: form-data; name=\"" + key + "\"").append(
                        crlf);
                sb.append("Content-Type: text/plain; charset=utf-8").append(crlf);
                sb.append(crlf);
                sb.append(arrList.get(i)).append(crlf);
            }
        }
    }

    /**
     * Builds key=value& pairs, with values encoded as UTF-8 by URLEncoder and keys left as they
     * are. For example, a="x y" and b="1" give a=x+y&b=1& in map order, trailing ampersand
     * included. A value that fails to encode, such as null, is skipped after its stack trace is
     * printed.
     */
    public void makeField() {
        Iterator<String> iter = fieldHm.keySet().iterator();
        Iterator<String> arrIter = arrFieldHm.keySet().iterator();
        String key = null;
        String value = null;

        while ((iter != null) && (iter.hasNext())) {
            key = iter.next();
            value = fieldHm.get(key);

            try {
                sb.append(String.format("%s=%s&", key, URLEncoder.encode(value, "utf-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        while ((arrIter != null) && (arrIter.hasNext())) {
            key = arrIter.next();
            ArrayList<String> arrList = arrFieldHm.get(key);

            for (int i = 0; i < arrList.size(); i++)
                try {
                    sb.append(String.format("%s=%s&", key, URLEncoder.encode(arrList.get(i), "utf-8")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void addFileField(String fieldName, File uploadFile) {
        fileHm.put(fieldName, uploadFile);
    }

    /**
     * Writes one file part: header lines, then the file in 4096-byte reads, then CRLF. The
     * filename line goes through getBytes("UTF-8") because writeBytes keeps only the low byte of
     * each char; the MIME type is guessed from the file name, falling back to
     * application/octet-stream.
     */
    public void writeFileField(DataOutputStream outputStream, String fieldName,
                               File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        outputStream.writeBytes(twoHyphens + boundary + crlf);
        outputStream.write((
            "Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"" + crlf).getBytes("UTF-8"));
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        outputStream.writeBytes(
            "Content-Type: "
                + (mimeType != null ? mimeType : "application/octet-stream") + crlf);
        outputStream
                .writeBytes("Content-Transfer-Encoding: binary" + crlf);
        outputStream.writeBytes(crlf);

        FileInputStream fileInputStream = new FileInputStream(uploadFile);
        try {
            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = -1;
            int totalRead = 0;

            // The progress view is looked up and reset to 0 before the first chunk, so a row that
            // is already visible shows the bar from the start.
            progressSetting();
            publishProgress(0);

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                // The lookup repeats for each chunk until the row's bar is found, since the row
                // may be off screen when the upload starts. totalRead counts this file only, so
                // with several files the bar restarts for each one.
                progressSetting();
                publishProgress(totalRead);
            }

            // Publishing mMaxSize at the end makes onProgressUpdate hide the bar even when the
            // file is smaller than the declared maximum.
            publishProgress(mMaxSize);

            outputStream.writeBytes(crlf);
            outputStream.flush();
        } finally {
            fileInputStream.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... value) {
        if (mProgress != null) {
            if (value[0] < mMaxSize) {
                mProgress.setVisibility(View.VISIBLE);
            }
            mProgress.setProgress(value[0]);

            if (value[0] >= mMaxSize) {
                mProgress.setVisibility(View.INVISIBLE);
            }
        }
        if (mFileUpInfo != null) {
            mFileUpInfo.setText(StringUtil.getFileSizeStr(value[0]));
        }
    }

    /**
     * Secondary progress is set to the maximum as well as the max itself; mMaxSize is kept for the
     * visibility checks in onProgressUpdate.
     */
    public void setProgress(ProgressBar p, int maxSize) {
        this.mProgress = p;
        mProgress.setMax(maxSize);
        mProgress.setSecondaryProgress(maxSize);
        this.mMaxSize = maxSize;
    }

    /**
     * Only stores the ids; progressSetting looks up the bar and text view in the row during the
     * upload. If the other overload already set a bar, that bar is used and the row lookup is
     * skipped.
     */
    public void setProgress(ListView listview, int currentPosition, int progressRid, int fileUpInfoId, int maxSize) {
        this.mListView = listview;
        this.mPosition = currentPosition;
        this.mProgressrid = progressRid;
        this.mFileUpInfoid = fileUpInfoId;
        this.mMaxSize = maxSize;
    }

    /**
     * getChildAt takes an index among visible children, so the adapter position is shifted by
     * getFirstVisiblePosition: position 12 with row 10 first visible gives child 2. A null child
     * means the row is off screen, and nothing is set yet.
     */
    private void progressSetting() {
        if (mListView != null && mProgress == null) {
            View v = this.mListView.getChildAt(this.mPosition
                    - this.mListView.getFirstVisiblePosition());
            if (v == null) { return; }

            mProgress = v.findViewById(this.mProgressrid);
            if (mProgress == null) {
                return;
            }

            mProgress.setMax(mMaxSize);
            mProgress.setSecondaryProgress(mMaxSize);

            // The info TextView is optional; if the row lacks it, mFileUpInfo keeps whatever it
            // held.
            if (v.findViewById(this.mFileUpInfoid) != null) {
                mFileUpInfo = v.findViewById(this.mFileUpInfoid);
            }
        }
    }

    public void setFileUpInfo(TextView fileUpInfo) {
        this.mFileUpInfo = fileUpInfo;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The params array is not read; the request comes from the URL, fields and files set
     * beforehand.
     */
    protected String doInBackground(String[] params) {
        String result = "";
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader bf = null;
        String line = "";

        try {
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) url.openConnection();

            // The read timeout stays at READ_TIME_OUT whatever setTimeout was given. Only the
            // connect timeout follows mTimeout.
            connection.setReadTimeout(Define.READ_TIME_OUT);
            connection.setConnectTimeout(mTimeout);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "close");
            if (contentType == Define.CONTENT_TYPE.MULTIPART) {
                /*********************************
                 *  Content-Type: multipart/form-data; boundary=
                 ==========================================*/
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else {
                /*********************************
                 *  Content-Type: application/x-www-form-urlencoded
                 ==========================================*/
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // Chunked streaming sends the body without a declared length, so file sizes need not
            // be known in advance. It must be set before getOutputStream.
            connection.setChunkedStreamingMode(4096);

            // An empty string counts as no session here.
            if (sessionId != null && !sessionId.isEmpty()) {
                connection.setRequestProperty("Cookie", sessionId);
            }

            // Every header must be set above this line, because opening the output stream starts
            // the request.
            outputStream = new DataOutputStream(connection.getOutputStream());

            if (contentType == Define.CONTENT_TYPE.MULTIPART) {
                makeMultipartField();
                outputStream.write(sb.toString().getBytes("UTF-8"));
                Iterator<String> iter = fileHm.keySet().iterator();

                while ((iter != null) && (iter.hasNext())) {
                    String key = iter.next();
                    File file = fileHm.get(key);

                    writeFileField(outputStream, key, file);
                }

                // The closing delimiter, --boundary--, ends the multipart body after the last file
                // part.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens
                        + crlf);
            } else {
                makeField();
                outputStream.write(sb.toString().getBytes("UTF-8"));
            }

            // Closing completes the request body before the response is read; nulling the
            // reference keeps finally from closing it again.
            outputStream.close();
            outputStream = null;

            // The status value is not kept. An error status surfaces when getInputStream throws,
            // for example FileNotFoundException for a 404.
            connection.getResponseCode();
            inputStream = connection.getInputStream();
            bf = new BufferedReader(new InputStreamReader(inputStream));
            // Lines are joined without their line breaks before the text is parsed as JSON later.
            while ((line = bf.readLine()) != null) {
                result += line;
            }

            saveSessionId(connection);

            // runInBackground receives the raw text on the worker side only on success; error
            // replies skip it and reach only onPostCallback.
            if (mCallBack != null) {
                mCallBack.runInBackground(result);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result = makeErrorMsg(ERROR_SOCKET_TIMEOUT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = makeErrorMsg(ERROR_FILE_NOT_FOUND);
        } catch (UnknownHostException e) {
            result = makeErrorMsg(ERROR_UNKNOWN_HOST);
        } catch (Exception e) {
            e.printStackTrace();
            result = makeErrorMsg(ERROR_SEND_MESSAGE);
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (bf != null) {
                    bf.close();
                    bf = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (result == null) {
                    result = makeErrorMsg(ERROR_SEND_MESSAGE);
                }
            }
        }

        return result;
    }

    /**
     * A reply that is not a JSON object leaves jo null, and the callback is still called, with
     * null.
     */
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        JSONObject jo = null;
        try {
            jo = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallBack != null) {
            mCallBack.onPostCallback(jo);
        }
    }

    /**
     * Copies each Set-Cookie header into the WebView CookieManager as name=value for the app
     * server. Only the first cookie parsed from each header is used, and for JSESSIONID the stored
     * static sessionId is written in place of the header's value. HttpCookie.parse throws on a
     * malformed header, and the generic catch in doInBackground then turns the call into
     * ERROR_SEND_MESSAGE.
     */
    private void saveSessionId(HttpURLConnection connection) {
        /*********************************
         *  쿠키 처리
         ==========================================*/
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (headerFields.containsKey("Set-Cookie")) {
            List<String> headerValues = headerFields.get("Set-Cookie");
            if (headerValues != null && headerValues.size() != 0) {
                for (String headerValue : headerValues) {
                    String cookieStr = "";
                    String cookieName = HttpCookie.parse(headerValue).get(0).getName();
                    String cookieValue = HttpCookie.parse(headerValue).get(0).getValue();

                    if (cookieName.equals("JSESSIONID")) {
                        cookieValue = getSessionId();
                    }
                    cookieStr = cookieName + "=" + cookieValue;

                    CookieManager.getInstance().setCookie("https://app-server.example", cookieStr);
                }
                // Flushes the cookie store so the cookies just set are saved.
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * For example, ERROR_SOCKET_TIMEOUT gives { "returnCode" : "-100" }, which onPostExecute
     * parses like a server reply.
     */
    private String makeErrorMsg(String errorCode) {
        String result = "{ "
                + "\"returnCode\" : \"" + errorCode + "\" "
                + "}";

        return result;
    }

    /**
     * True for an empty string too, although doInBackground sends no Cookie header for one.
     */
    public static boolean hasSessionId() {
        return sessionId != null;
    }

    public static void setSessionId(String sessionId) {
        HttpUtil.sessionId = sessionId;
    }

    public static String getSessionId() {
        return sessionId;
    }

}
