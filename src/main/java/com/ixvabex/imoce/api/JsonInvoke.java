/*
 * Sends HTTP requests whose responses are parsed as JSON, either synchronously through invoke or
 * in the background through the asyncInvoke overloads, and uploads image bytes as a multipart
 * form. Each asyncInvoke overload builds the final URL, fills in defaults such as a 5000 ms
 * timeout and no header map, and hands off to the eight-argument version. That version runs
 * innerInvoke in an AsyncTask and reports on the listener. innerInvoke opens the
 * HttpURLConnection, always sends the user token header and throws on any status other than 200.
 * checkResult then turns a "state" field other than 200 into an error code and message.
 */
package com.ixvabex.imoce.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.valrivio.common.utils.HttpClient;
import com.valrivio.common.utils.StrUtil;
import com.ixvabex.imoce.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonInvoke
{
    /**
     * Callback pair for background calls. onOK gets the parsed response plus the caller's tag, and
     * onNG gets an error code and message. Both are called from onPostExecute, so they run on the
     * main thread.
     */
    public interface OnResultListener
    {
        public abstract void onOK(final JSONObject result, final Object tag);

        public abstract void onNG(int eno, final String emsg);
    }

    /**
     * Host prefix used only by uploadImage; every other call takes its URL from the caller.
     */
    private static final String UploadUrlPrefix = "https://m.server.example";


    /**
     * Only Post carries a request body. For Get, Put and Delete, any data argument is dropped
     * before innerInvoke.
     */
    public enum HttpMethod
    {
        Get,
        Post,
        Put,
        Delete,
    }

    /**
     * asyncInvoke reports ENO_NetError for any exception. ENO_NoError equals the success state 200
     * that checkResult accepts, and checkResult's own fallback code is the literal 0, the value of
     * ENO_UnkError.
     */
    public static final int ENO_NetError        = -100;
    public static final int ENO_PropsNotExist   = -5;
    public static final int ENO_UserExist       = -4;
    public static final int ENO_NoPermission    = -3;
    public static final int ENO_NoData          = -2;
    public static final int ENO_InvalidToken    = -1;
    public static final int ENO_UnkError        = 0;
    public static final int ENO_NoError         = 200;
    public static final int ENO_InvalidParam    = 300;

    /**
     * Encodes the value as UTF-8 form data and swaps "+" for "%20" so spaces are percent-encoded.
     * For example, ("q", "a b") gives "q=a%20b&". Every pair ends with "&", which keyValues trims
     * from the last one. value must not be null.
     */
    public static String addKeyValue(final String key, final Object value)
    {
        String keyValue = "";

        try {
            keyValue = key + "=" + URLEncoder.encode(value.toString(), "UTF-8").replaceAll("\\+" , "%20") + "&";
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Fallback for an unsupported charset; Uri.encode already writes spaces as %20, so no
            // replacement follows.
            keyValue = key + "=" + Uri.encode(value.toString()) + "&";
        }

        return keyValue;
    }

    /**
     * Reads arguments as key, value pairs; for example, ("width", 100, "height", 200) gives
     * "width=100&height=200". A null value becomes an empty value, and an odd trailing argument is
     * ignored because the loop stops at length - 1. Fewer than two arguments give an empty string.
     */
    public static String keyValues(Object... arguments)
    {
        String querys = "";
        if ((arguments != null) && (arguments.length > 1)) {
            for (int i = 0; i < arguments.length - 1; i += 2) {
                if (arguments[i + 1] != null)
                    querys += addKeyValue(arguments[i].toString(), arguments[i + 1].toString());
                else
                    querys += addKeyValue(arguments[i].toString(), "");
            }
            // Drops the "&" that addKeyValue appended to the last pair.
            querys = querys.substring(0, querys.length() - 1);
        }
        return querys;
    }

    public static JSONObject invoke(Context context, HttpMethod method, final String url, final String datas, final Map<String, String> header, int timeout, Object... arguments) throws Exception
    {
        return invoke(context, method, url, keyValues(arguments), datas, header, timeout);
    }

    /**
     * Appends the query only when it is not blank, then runs the request on the calling thread.
     * innerInvoke throws on network failure or a non-200 status rather than returning null.
     */
    public static JSONObject invoke(Context context, HttpMethod method, final String url, final String query, final String datas, final Map<String, String> header, int timeout) throws Exception
    {
        JSONObject result = null;
        String newUrl = url;

        if (StrUtil.isNotBlank(query))
            newUrl += "?" + query;

        switch (method) {
            case Get:
                result = innerInvoke(context, newUrl, "GET", header, null, timeout);
                break;

            case Post:
                result = innerInvoke(context, newUrl, "POST", header, datas, timeout);
                break;

            case Put:
                result = innerInvoke(context, newUrl, "PUT", header, null, timeout);
                break;

            case Delete:
                result = innerInvoke(context, newUrl, "DELETE", header, null, timeout);
                break;
        }

        return result;
    }

    /**
     * The shorter overloads only fill in defaults and forward: a null tag where none is given, no
     * header, and a 5000 ms timeout used for both connect and read.
     */
    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, final String url, OnResultListener listener)
    {
        asyncInvoke(context, tag, method, url, null, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, final String url, final String data, OnResultListener listener)
    {
        asyncInvoke(context, tag, method, url, data, null, 5000, listener);
    }

    /**
     * The query built from the pairs is joined with "?" only when it is not blank.
     */
    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, final String url, final String data, OnResultListener listener, Object... arguments)
    {
        String query = keyValues(arguments);
        String newUrl = url;
        if (StrUtil.isNotBlank(query))
            newUrl = url + "?" + query;
        asyncInvoke(context, tag, method, newUrl, data, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, final String url, final String query, final String data, OnResultListener listener)
    {
        String newUrl = url;
        if (StrUtil.isNotBlank(query))
            newUrl = url + "?" + query;
        asyncInvoke(context, tag, method, newUrl, data, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, final String url, final String data, final Map<String, String> header, OnResultListener listener)
    {
        asyncInvoke(context, tag, method, url, data, header, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, final String url, OnResultListener listener)
    {
        asyncInvoke(context, null, method, url, null, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, final String url, final String data, OnResultListener listener)
    {
        asyncInvoke(context, null, method, url, data, null, 5000, listener);
    }

    /**
     * host and api are joined as is, so any separating slash must already be in one of them.
     */
    public static void asyncInvoke(String host, Context context, HttpMethod method, final String api, final String data, OnResultListener listener)
    {
        asyncInvoke(context, null, method, host + api, data, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, final String url, final String data, OnResultListener listener, Object... arguments)
    {
        String query = keyValues(arguments);
        String newUrl = url;
        if (StrUtil.isNotBlank(query))
            newUrl = url + "?" + query;
        asyncInvoke(context, null, method, newUrl, data, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, final String url, final String query, final String data, OnResultListener listener)
    {
        String newUrl = url;
        if (StrUtil.isNotBlank(query))
            newUrl = url + "?" + query;
        asyncInvoke(context, null, method, newUrl, data, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, final String url, final String data, final Map<String, String> header, OnResultListener listener)
    {
        asyncInvoke(context, null, method, url, data, header,5000, listener);
    }

    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, final String url, final String data, final Map<String, String> header, int timeout, OnResultListener listener)
    {
        AsyncTask<Object, Integer, JSONObject> task = new AsyncTask<Object, Integer, JSONObject>() {
            // Set when doInBackground throws, so onPostExecute reports a network error instead of
            // checking the result.
            private boolean netError = false;
            // Shadows the method's tag parameter; it is filled from params[5] in the background.
            private Object tag = null;

            @Override
            protected JSONObject doInBackground(Object... params)
            {
                JSONObject result = null;

                try {
                    // These casts follow the argument order of the execute call below: method,
                    // url, data, header, timeout, tag, context. Changing one side without the
                    // other breaks the casts.
                    HttpMethod method = (HttpMethod) params[0];
                    String newUrl = (String) params[1];
                    String newData = (String) params[2];
                    Map<String, String> newHeader = (Map<String, String>) params[3];
                    int newTimeout = (Integer) params[4];
                    tag = params[5];
                    Context context = (Context) params[6];

                    switch (method) {
                        case Get:
                            result = innerInvoke(context, newUrl, "GET", newHeader, null, newTimeout);
                            break;

                        case Post:
                            result = innerInvoke(context, newUrl, "POST", newHeader, newData, newTimeout);
                            break;

                        case Put:
                            result = innerInvoke(context, newUrl, "PUT", newHeader, null, newTimeout);
                            break;

                        case Delete:
                            result = innerInvoke(context, newUrl, "DELETE", newHeader, null, newTimeout);
                            break;
                    }
                } catch (Exception e) {
                    // Any failure ends here, including a non-200 status thrown by innerInvoke or a
                    // body that is not JSON, and it is reported as ENO_NetError rather than as a
                    // server code.
                    netError = true;
                }

                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result)
            {
                if (netError) {
                    if (listener != null)
                        listener.onNG(ENO_NetError, "网络错误");
                }
                else {
                    // checkResult returns null on success, so the listener gets onOK with the
                    // response and tag. Otherwise it gets the code and message checkResult
                    // extracted.
                    Object[] value = checkResult(result);
                    if (listener != null) {
                        if (value == null)
                            listener.onOK(result, tag);
                        else
                            listener.onNG((Integer) value[0], (String) value[1]);
                    }
                }
            }
        };

        // The arguments travel as one Object array; timeout is boxed to Integer for the cast back.
        task.execute(method, url, data, header, timeout, tag, context);
    }

    /**
     * Returns null when the response counts as success, else a pair of Integer code and String
     * message. A response without "state" counts as success. For example,
     * {"state":401,"message":"x"} gives [401, "x"], and a null response gives [0, "Unknown
     * Error."].
     */
    private static Object[] checkResult(final JSONObject result)
    {
        Object[] values = null;

        if (result == null)
            values = new Object[]{ 0, "Unknown Error." };
        else {
            try {
                if (result.has("state")) {
                    int state = result.getInt("state");

                    if (state != 200) {
                        // Some responses carry the text under the misspelled key "messge"
                        if (result.has("message"))
                            values = new Object[]{state, result.getString("message")};
                        else if (result.has("messge"))
                            values = new Object[]{state, result.getString("messge")};
                        else
                            values = new Object[]{state, "Unknown Server Error:" + state};
                    }
                }
            } catch (Exception e) {
                // A "state" that is not an integer makes getInt throw, reported with code 0 and
                // the exception text.
                values = new Object[] {0, e.toString()};
            }
        }

        return values;
    }

    /**
     * Uploads datas as one multipart file part, with width and height in the query and the user
     * token as a header. doInBackground returns either the parsed JSON or, on any Throwable, its
     * text, and onPostExecute tells the two apart by type. Unlike checkResult, success here means
     * a string "state" equal to "SUCCESS".
     */
    public static void uploadImage(final Context context, final int width, final int height, final byte[] datas, OnResultListener listener)
    {
        AsyncTask<Void, Void, Object> inner = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... args)
            {
                Object result = null;

                try {
                    String query = keyValues("width", width, "height", height);
                    HttpClient http = new HttpClient( UploadUrlPrefix + "/Service/image/upload?" + query);
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("token", Application.getUserToken(context));
                    http.connectForMultipart(header);
                    // The part is always sent under the field name findImg and the file name
                    // avatar.png.
                    http.addFilePart("findImg", "avatar.png", datas);
                    http.finishMultipart();
                    String response = http.getResponse();
                    result = new JSONObject(response);
                } catch (Throwable e) {
                    e.printStackTrace();
                    result = e.toString();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                if (listener != null) {
                    if (result == null)
                        listener.onNG(0, "未知错误");
                    else if (result instanceof JSONObject) {
                        try {
                            // A missing "state" or "message" makes getString throw, which the
                            // catch below reports with code 0. A blank message is replaced with
                            // fixed text and reported as -1.
                            if (!((JSONObject) result).getString("state").equals("SUCCESS")) {
                                String message = ((JSONObject) result).getString("message");
                                if (StrUtil.isBlank(message))
                                    message = "Unknown Error!";
                                listener.onNG(-1, message);
                            }
                            else
                                listener.onOK((JSONObject) result, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onNG(0, e.toString());
                        }
                    }
                    else
                        listener.onNG(0, result.toString());
                }
            }
        };
        inner.execute();
    }

    /**
     * Runs one request on the calling thread and returns the parsed body. It never returns null: a
     * non-200 status throws, and so does a body that is not JSON.
     */
    private static JSONObject innerInvoke(Context context, final String urlParam, final String method, final Map<String, String> header, final String datas, int timeout) throws Exception
    {
        JSONObject result = null;
        StringBuffer retSrc = new StringBuffer();

        // Allow network access on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // setThreadPolicy applies to the current thread and stays in force after this method
        // returns. A synchronous invoke from the main thread therefore leaves the main thread
        // permitting network access.
        StrictMode.setThreadPolicy(policy);

        // Logs the method, the full URL with its query, and the request body.
        Log.i("JsonInvoke", method + " " + urlParam + " request: " + datas);

        URL url = new URL(urlParam);

        // Only a non-empty body turns on output; an empty string is treated like null.
        boolean needsOutput = (datas != null) && (datas.length() > 0);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        urlConnection.setDoOutput(needsOutput);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setInstanceFollowRedirects(true);
        // Entries in header are applied after this, so a "token" key there replaces the user
        // token, because setRequestProperty overwrites.
        urlConnection.setRequestProperty("token", Application.getUserToken(context));

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet())
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        urlConnection.connect();

        if (needsOutput) {
            OutputStream os = urlConnection.getOutputStream();
            // The body is encoded with the platform default charset, while the response is read as
            // UTF-8.
            os.write(datas.getBytes(Charset.defaultCharset()));
            os.close();
        }

        // Only exactly 200 is accepted; 201 or 204 also take the error branch.
        if (urlConnection.getResponseCode() == 200) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
            String line;

            // readLine drops line breaks, so the lines are joined without them before parsing.
            while ((line = reader.readLine()) != null)
                retSrc.append(line);
            reader.close();

            Log.i("JsonInvoke", method + " " + urlParam + " response: " + retSrc);
            result = new JSONObject(retSrc.toString());
        }
        else {
            Log.e("JsonInvoke", urlParam + " response:" + urlConnection.getResponseMessage());
            urlConnection.disconnect();
            throw new Exception(urlConnection.getResponseMessage());
        }

        return result;
    }
}
