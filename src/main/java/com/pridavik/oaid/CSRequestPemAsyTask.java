/*
 * Sends one form-encoded HTTP request on a background thread, trying each base URL in turn until
 * one answers with HTTP 200, and hands the body or a failure text to a callback on the main
 * thread. doPost stores the context, callback and base URL list, then starts the task with the
 * path, the parameter map and the method name, which doInBackground reads back as params[0] to
 * params[2]. A CookieManager shared by all instances keeps cookies from Set-Cookie headers and
 * sends them on later requests. The static exception field carries the latest error text into
 * onCancel. An AsyncTask runs only once, so each request needs a new instance from newInstance.
 */
package com.pridavik.oaid;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CSRequestPemAsyTask extends AsyncTask<Object, Void, String> {

    private static final String TAG = "CSRequestPemAsyTask";
    /**
     * 超时时间5秒
     */
    private static final int TIME_OUT = 5000;
    /**
     * 记录重试次数
     */
    private int retryCount;
    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY_TIME = 6;
    private Context mContext;
    private CSMasterHttpCallBack callBack;
    /**
     * These are base addresses, tried in list order, with the request path appended to each. The
     * list size also caps the number of attempts, counted by retryCount.
     */
    private ArrayList<String> urls;
    /**
     * Static, so it is shared by all instances: it holds the text of the latest failure from any
     * task, and it is what onCancel receives.
     */
    private static String exception;
    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * A single cookie store shared by every instance of this class for the life of the process.
     */
    static CookieManager msCookieManager = new CookieManager();

    public static CSRequestPemAsyTask newInstance() {
        return new CSRequestPemAsyTask();
    }

    /**
     * 私有的构造函数
     */
    private CSRequestPemAsyTask() {
    }

    /**
     * 把InputStream转化成byte[]
     *
     * @param is InputStream
     * @return byte[]
     * @throws Exception
     */
    private static byte[] readStream(InputStream is) throws Exception {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int len;
        // Reads until end of stream; the input is closed also when a read fails.
        try {
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        byte[] data = os.toByteArray();
        os.close();
        return data;
    }


    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * 发起 POST 请求
     */
    public void doPost(Context context, String urlPath, Map<String, Object> params, ArrayList<String> urls, CSMasterHttpCallBack callBack) {
        this.mContext = context;
        this.callBack = callBack;
        this.urls = urls;
        // A null map becomes an empty one, so prepareParam returns an empty body instead of
        // failing on null.
        if (params == null) {
            params = new HashMap<>();
        }
        // doInBackground reads the three values back as params[0] path, params[1] map and
        // params[2] method. The map must be a HashMap for the cast there.
        execute(urlPath, params, "POST");
    }


    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        // This is a working copy: each attempt takes its base URL from the front and removes it,
        // so no address is tried twice, while urls itself stays unchanged.
        List<String> urlList = new LinkedList<>(urls);
        // The loop stops at the first body read, when attempts reach the list size, or when the
        // copy is empty. With two URLs, where the first fails and the second returns 200, the loop
        // runs twice and returns the second body.
        while (result == null && retryCount < urls.size() && urlList.size() > 0) {
            if (isCancelled()) {
                return null;
            }
            try {
                String realUrl;
                String urlPath = (String) params[0];
                String baseUrl = urlList.get(0);
                realUrl = baseUrl + urlPath;
                urlList.remove(baseUrl);
                HashMap<String, Object> map = (HashMap<String, Object>) params[1];
                String param = prepareParam(map);

                //==========================日志==================================================

                Log.e(TAG, "第" + retryCount + "次请求");
                Log.e(TAG, "请求URL：" + realUrl);
                Log.e(TAG, "请求参数：" + param);
                //==========================日志==================================================
                // 开始拼接请求，判断 post 还是 get

                HttpURLConnection connection = null;
                // POST sends the parameters as the request body after connect. GET puts them after
                // a question mark in the URL.
                if ("POST".equals(params[2])) {
                    URL httpUrl = new URL(realUrl);
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                } else if ("GET".equals(params[2])) {
                    URL httpUrl = new URL(realUrl + "?" + param);
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    connection.setRequestMethod("GET");
                }
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    // Every stored cookie goes into one Cookie header, joined by semicolons, using
                    // each HttpCookie's string form.
                    connection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Charset", "UTF-8");
                connection.connect();

                // 写入 post 数据
                if ("POST".equals(params[2])) {
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(param.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    out.close(); // flush and close
                }
                Map<String, List<String>> headerFields = connection.getHeaderFields(); // 拷贝请求头里面的 cookies
                List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);
                    // 每一次请求都把 cookies 有用的部分切取出  -> 不断在重组，然后发出去
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            // HttpCookie.parse returns a list, and only its first cookie is
                            // stored. It is added with a null URI, so it is not tied to any
                            // address.
                            msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                // Only HTTP 200 counts as success. Any other status records a failure text, and
                // the loop moves on to the next base URL.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //得到返回的字节
                    byte[] data = readStream(connection.getInputStream());
                    //将字节转化成String
                    result = new String(data, StandardCharsets.UTF_8);
                    Log.e(TAG, "请求成功，返回数据如下：" + result);
                } else {
                    Log.e(TAG, "请求失败：" + connection.getResponseCode());
                    exception = "请求失败";
                }
                connection.disconnect();
            } catch (ProtocolException exception) {
                Log.e(TAG, "CSRequestPemAsyTask-ProtocolException");
                exception.printStackTrace();
                this.exception = exception.toString();
            } catch (IOException exception) {
                Log.e(TAG, "CSRequestPemAsyTask-IOException");
                exception.printStackTrace();
                this.exception = exception.toString();
            } catch (Exception exception) {
                Log.e(TAG, "CSRequestPemAsyTask-Exception" + exception.toString());
                exception.printStackTrace();
                this.exception = exception.toString();
            }
            // The count also rises after a success, but the loop ends anyway because result is no
            // longer null.
            retryCount++;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The callback runs at most once: it is cleared after use, and a cancelled task skips it
        // here because onCancelled reports instead.
        if (callBack != null && !isCancelled()) {
            Log.i(TAG, "网络请求:onPostExecute：" + s);
            if (s != null) {
                callBack.onResponse(s);
            } else {
                // A null result means every attempt failed, so the last stored failure text goes
                // to onCancel.
                callBack.onCancel(exception);
            }
            callBack = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task reports through onCancel with whatever failure text is stored, which
        // may come from an earlier task.
        if (callBack != null) {
            Log.e(TAG, "网络请求:onCancelled()");
            callBack.onCancel(exception);
            callBack = null;
        }
    }

    public interface CSMasterHttpCallBack {
        /**
         * 网络请求成功回调
         */
         void onResponse(String response);

        /**
         * 网络请求失败回调
         * @param exception 失败原因描述
         */
         void onCancel(String exception);
    }

    /**
     * 将所有的参数进行拼装成字符传格式
     */
    public static String prepareParam(Map<String, Object> map) {
        // Entries are joined as key=value pairs separated by &, in the map's iteration order, with
        // values appended through String.valueOf as they are. A map holding a=1 and b=2 gives
        // a=1&b=2 or b=2&a=1. A null value becomes the text null, and an empty map gives an empty
        // string.
        StringBuffer sb = new StringBuffer();
        if (map.isEmpty()) {
            return "";
        }
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (sb.length() < 1) {
                sb.append(key).append("=").append(value);
            } else {
                sb.append("&").append(key).append("=").append(value);
            }
        }
        return sb.toString();
    }
}
