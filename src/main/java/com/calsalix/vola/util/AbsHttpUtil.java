/*
 * Base for HTTP request tasks running on AsyncTask, with string parameters, integer progress and a
 * string result. getHttpUtil picks the plain or TLS subclass from the URL scheme and records that
 * choice in a shared static field. The static session-ID methods then route to whichever subclass
 * the most recent factory call chose, so their result depends on call order.
 */
package com.calsalix.vola.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class AbsHttpUtil extends AsyncTask<String, Integer, String> {

    /**
     * Error results are negative string codes, kept apart from the positive server result codes in
     * Define.
     */
    public final static String ERROR_SOCKET_TIMEOUT = "-100";
    public final static String ERROR_FILE_NOT_FOUND = "-200";
    public final static String ERROR_SEND_MESSAGE = "-300";
    public final static String ERROR_UNKNOWN_HOST = "-400";

    private static final int HTTP = 0;
    private static final int HTTPS = 1;
    /**
     * Static, so it is shared by every instance; it starts at 0, so session calls made before any
     * factory call go to the HTTP subclass.
     */
    private static int mProtocol;

    abstract public void addFormField(String name, String value);

    abstract public void makeField();

    abstract public void addArrFormField(String fieldName, String value);

    abstract public void writeFileField(DataOutputStream dos, String fieldName, File file) throws IOException;

    abstract public void addFileField(String fileName, File uploadFile);

    abstract public void setProgress(ProgressBar pg, int maxSize);

    abstract public void setProgress(ListView lv, int position, int progressId, int fileUpInfoId, int maxSize);

    abstract public void setContentType(Define.CONTENT_TYPE type);

    abstract public void makeMultipartField();

    abstract public void setFileUpInfo(TextView t);

    abstract public void setTimeout(int timeout);

    public static AbsHttpUtil getHttpUtil(Context activity, AsyncCallBack listener, String url, Define.CONTENT_TYPE type) {

        if (url.startsWith("http://")) {
            mProtocol = HTTP;
            return new HttpUtil(activity, listener, url, type);
        } else {
            mProtocol = HTTPS;
            return new HttpsUtil(activity, listener, url, type);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String resultData) {
        super.onPostExecute(resultData);
    }

    /**
     * Answers for the protocol of the last util created, not for any particular instance.
     */
    public static boolean hasSessionId(){
        if ( mProtocol == HTTP) {
            return HttpUtil.hasSessionId();
        } else {
            return HttpsUtil.hasSessionId();
        }

    }
    public static void setSessionId(String sessionId){
        if ( mProtocol == HTTP) {
            HttpUtil.setSessionId(sessionId);
        } else {
            HttpsUtil.setSessionId(sessionId);
        }
    }
    public static String getSessionId(){
        if ( mProtocol == HTTP) {
            return HttpUtil.getSessionId();
        } else {
            return HttpsUtil.getSessionId();
        }
    }
}
