/*
 * Single shared client for the video service's HTTPS API. The plain HttpsURLConnection helpers
 * (`httpJsonGET`, `httpJsonPOST`, the one-argument `getDownloadUrl`) block the calling thread and
 * return parsed JSON or null. The other fetchers queue Volley requests whose headers carry a
 * bearer token from the AccountManager for the account stored by `setAccount`, so that account
 * should be set before they run. Responses for user details, products, resources, categories and
 * items are copied into the `IVSync` cache on background tasks, and the response is also handed to
 * the caller's listener. The device type is worked out once at construction and sent as the
 * `X-IV-Device` header on the API calls.
 */
package com.dorrator.video.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorrator.video.R;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through `getInstance`; it holds the Volley queue, the
 * AccountManager and the cache that every async fetcher shares.
 */
public class IVHttpClient {
    public final static String   TAG = "IVHttpClient";
    public final static String AUTH_PATH = "https://api.streamhost.example/oauth/token";
    public final static String CONFIG_PATH = "https://api.streamhost-io.example/v2/app/config/";
    public  final static  String RESOURCE_URL_PATH = "https://api.streamhost.example";
    /**
     * The `{resource_id}` placeholder is kept literally here; callers of the download and
     * streaming methods pass an already-built path that is appended to `RESOURCE_URL_PATH`.
     */
    public final static String RESOURCE_URL_DOWNLOAD_PATH = RESOURCE_URL_PATH + "/v2/resource/{resource_id}/download-url";
    /**
     * The product id is concatenated directly after the `=` by `getProduct`, for example id 42
     * gives `...?product_id=42`.
     */
    public final static String  PRODUCT_PATH = "https://api.streamhost.example/v2/resources?product_id=";
    /**
     * `getUserDetails` appends the current Unix time in seconds after `timestamp=`, so each
     * request URL differs from the last.
     */
    public final static String  USER_DETAILS_PATH = "https://api.streamhost.example/v2/user/details?timestamp=";
    public final static String  RESOURCE_PATH = "https://api.streamhost.example/v2/resources/";
    public final static String  CATEGORY_API = "https://api.streamhost.example/v2/categories/";
    public final static String  SEND_EVENTS_PATH = "https://events.streamhost-io.example/v2/events";
    /**
     * Computed once in the constructor from the screen layout and build info, then reused for
     * every `X-IV-Device` header.
     */
    private final String mDeviceType;
    private final AccountManager mAccountManager;
    private final IVSync mCache;
    /**
     * Null until `setAccount` is called; `RequestWithToken.getHeaders` and the blocking
     * `getDownloadUrl` pass it to `blockingGetAuthToken`.
     */
    private Account mAccount;
    private final Context mContext;
    private RequestQueue mRequestQueue;
    private static IVHttpClient sInstance;
    /**
     * Read from a boolean resource; when true, `sendEvents` appends the active account id to the
     * reported app name.
     */
    private boolean mIsWhiteLabel = false;
   
    /**
     * `mContext` is assigned first because `getDeviceType` and `getRequestQueue`, called just
     * below, both read it.
     */
    private IVHttpClient(Context context) {
        mContext = context;
        mCache = IVSync.getInstance(mContext);
        mDeviceType = getDeviceType();
        mAccountManager = AccountManager.get(mContext);
        mRequestQueue = getRequestQueue();
        mIsWhiteLabel = context.getResources().getBoolean(R.bool.is_white_label);
    }

    /**
     * Synchronized so two threads cannot each build an instance. Only the application context is
     * kept, so the long-lived singleton does not hold an Activity. The context given on later
     * calls is ignored.
     */
    public static synchronized IVHttpClient getInstance(Context context){
        if (sInstance == null)
            sInstance = new IVHttpClient(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Reads the whole stream as UTF-8 and drops line breaks while joining lines. For example, `{`
     * newline `"a":1` newline `}` becomes `{"a":1}`, which is still valid JSON. The reader is
     * closed here, so the caller's later `in.close()` repeats the close.
     */
    private static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        r.close();
        return sb.toString();
    }

    /**
     * Lazily creates one Volley queue on the application context. The constructor calls this, so
     * `mRequestQueue` is already set before any fetcher uses the field directly.
     */
    public RequestQueue getRequestQueue(){
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }
    public Account getAccount(){
        return mAccount;
    }
    public void setAccount(Account account){
            this.mAccount = account;
    }
    /**
     * Example: a large-screen device whose manufacturer is Amazon and whose model starts with `KF`
     * gets `android:kindle_fire`, and one whose model starts with `AFT` gets `android:fire_tv`.
     * Any other large or xlarge device, including other Amazon models, keeps `android:tablet`. An
     * Amazon device with a normal screen is reported as `android:phone`, because the size test
     * runs first.
     */
    public String getDeviceType(){
        String type = "android:tablet";
        // Small and normal screens are phones; large and xlarge screens count as tablets unless the
        // device is an Amazon Fire.
        int screenSize = mContext.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK;
        if ((screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE) && (screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            type = "android:phone";
        }else if(Build.MANUFACTURER.equals("Amazon")) {
            if (Build.MODEL.equals("Kindle Fire") ||
                Build.MODEL.startsWith("KF")) {
                    type ="android:kindle_fire";
            }else if(Build.MODEL.startsWith("AFT")){
                    type ="android:fire_tv";
            }
        }

        return type;
    }
    /**
     * Returns false when there is no active network at all, where `getActiveNetworkInfo` yields
     * null, as well as when the active one is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns null when offline, on any I/O or JSON error, and for any status other than those in
     * the switch. 200 and 201 return the parsed body. 301, 302 and 303 return an object holding
     * only `redirect` set to the Location header. The caller supplies the token and must run this
     * off the main thread.
     */
    public JSONObject httpJsonGET(String url,String  authtoken) {
        JSONObject result = null;
        boolean isConnected = isNetworkAvailable();
        try {
            if(!isConnected) return null;

            URL serverUrl = new URL(url);
            // The connection is wrapped by the New Relic agent's instrumentation so that the
            // request is recorded. The cast assumes the URL is HTTPS.
            HttpsURLConnection conn = (HttpsURLConnection) HttpInstrumentation.openConnection(serverUrl.openConnection());
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-IV-Device",mDeviceType);
            conn.setRequestProperty("Authorization", "Bearer "+authtoken);

            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();

            // `getResponseCode` is what actually sends the request and waits for the status line.
            int status = conn.getResponseCode();
            Log.d(TAG, "HTTP GET: " + url);
            Log.d(TAG, "HTTP STATUS: " + status);

            switch (status) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    InputStream in = conn.getInputStream();
                    String response = readStream(in);
                    in.close();
                    Log.d(TAG,"Response: "+response);
                    result = new JSONObject(response);
                    break;
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_SEE_OTHER:
                    result = new JSONObject();
                    String dl_url = conn.getHeaderField("Location");
                    result.put("redirect", dl_url);
                    Log.e(TAG, result.toString()+" ");

            }
            // Reached only when no exception was thrown; on the error path the catch below just
            // logs and returns the null or partial result.
            conn.disconnect();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sends the JSON body without an Authorization header, so it suits the token endpoint. The
     * body is read before the status is checked. An error status makes `getInputStream` throw, and
     * that is caught, so the result is null. A 2xx status other than 200 or 201 also yields null,
     * even though the body was parsed.
     */
    public JSONObject httpJsonPOST(String url,JSONObject jsonParam) {
        JSONObject result = null;
        boolean isConnected = isNetworkAvailable();
        try {
            if(!isConnected) return null;

            URL serverUrl = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) HttpInstrumentation.openConnection(serverUrl.openConnection());

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-IV-Device",mDeviceType);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Getting the output stream opens the connection itself, so the whole body is written
            // and closed before `connect()` and `getResponseCode()` are called.
            OutputStream os = conn.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            String str = jsonParam.toString();
            wr.writeBytes(str);
            wr.flush();
            wr.close();

            conn.connect();

            int status = conn.getResponseCode();

            InputStream in = conn.getInputStream();
            String response = readStream(in);
            JSONObject jsonobj = new JSONObject(response);
            in.close();
            Log.d(TAG, "HTTP POST: " + url);
            conn.disconnect();

             // Only 200 and 201 hand back the parsed object; any other status leaves `result`
             // null.
             switch (status) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    result = jsonobj;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Posts a password grant built from the email and pin to the token endpoint. It returns the
     * `access_token` string, or null when offline, when the request fails, or when the key is
     * missing, because `getString` throws and the exception is caught.
     */
    public String authenticate(String username, String pin){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("grant_type","password");
            jsonObject.put("email",username);
            jsonObject.put("pin",pin);

        JSONObject response = httpJsonPOST(AUTH_PATH,jsonObject);
            if (response != null) {
                return response.getString("access_token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * JsonObjectRequest that adds the JSON headers, the device type and a bearer token fetched
     * fresh from the AccountManager for `mAccount` every time Volley asks for headers. Volley asks
     * for them on its network thread, so the blocking token call does not run on the main thread.
     */
    private class RequestWithToken extends JsonObjectRequest {
        private String mAuthToken;

        public RequestWithToken(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String>  params = new HashMap();
            try {
                // `notifyAuthFailure` is false, so no sign-in prompt is raised. Any exception is
                // only logged, which leaves `mAuthToken` at its earlier value, and the header map
                // is still returned.
                mAuthToken = mAccountManager.blockingGetAuthToken(mAccount,"Default",false);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
            params.put("Content-Type", "application/json");
            params.put("Accept", "application/json");
            params.put("X-IV-Device",mDeviceType);
            params.put("Authorization", "Bearer "+mAuthToken);
            return params;
        }

        @Override
        protected Map<String, String> getParams()
                throws AuthFailureError {
            return super.getParams();
        }

        /**
         * 200, 201 and 302 bodies are parsed as JSON by the parent class. 204 succeeds with a null
         * object and no cache entry. 401 first invalidates the token that was just sent, so the
         * next `getHeaders` call has to fetch a new one, and then reports an error. All other
         * statuses become errors.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response<JSONObject> res;
            Log.d(TAG, "STATUS: "+response.statusCode);
            switch (response.statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    res = super.parseNetworkResponse(response);
                    break;
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    res =  super.parseNetworkResponse(response);
                    break;
                case HttpStatus.SC_NO_CONTENT:
                    res =  Response.success(null, null);
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    // The account type under which the stale token is removed from the
                    // AccountManager's cache.
                    String type = "com.smartbasketball.video";
                    mAccountManager.invalidateAuthToken(type, mAuthToken);
                    res =  Response.error(new VolleyError(response));
                    break;
                default:
                    res =  Response.error(new VolleyError(response));
                    break;
            }
            return res;
        }
    }

    /**
     * Success callback shared by the async fetchers. It may throw JSONException; every caller
     * catches and only logs it.
     */
    public interface NetworkRequestListener{
        void onSuccess(JSONObject result) throws JSONException;
    }

    /**
     * Fetches the user record and product list. Example: a clock of 1234567890123 ms gives the URL
     * suffix `1234567890`. When `isDisplayCategory` is false, products are synced under the user's
     * `account_id` on a background task. The listener is called right after that task is queued,
     * so it may run before the cache is updated.
     */
    public void getUserDetails(final boolean isDisplayCategory,final NetworkRequestListener success) {
        String url = USER_DETAILS_PATH+System.currentTimeMillis() / 1000L ;
        Log.i(TAG, "HTTP Request: " + url);
        JsonObjectRequest jsonObjectRequest = new RequestWithToken(
                Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {

                        try {
                            if(!isDisplayCategory) {
                                // `AsyncTask.execute` uses the serial executor by default, so
                                // cache syncs queued by the fetchers in this class run one at a
                                // time, in the order they were queued.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject user = response.getJSONObject("user");
                                            JSONArray products = response.getJSONArray("products");
                                            mCache.syncProducts(products,user.getInt("account_id"));
                                        } catch (JSONException | RemoteException | OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            if(success != null) success.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        }
                },  new Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    Log.e(TAG,"Error: "+error.getMessage());
                }
            });
            mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches a product's resources and caches them keyed by the product id. The error listener is
     * null, so a failed request produces no callback and no log from this method.
     */
    public void getProduct(final int id,final NetworkRequestListener success) {
        String url = PRODUCT_PATH+Integer.toString(id);
        Log.i(TAG, "HTTP Request: " + url);
        JsonObjectRequest jsonObjectRequest = new RequestWithToken(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        try {
                            // The `resources` array is read inside the task. If the key is
                            // missing, the JSONException is logged there, while the listener below
                            // still receives the response.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //get resources
                                        JSONArray resources = response.getJSONArray("resources");
                                        Log.d(TAG, resources.toString());
                                        //cache resources on background thread
                                        mCache.syncResources(resources,id);
                                    } catch (JSONException | RemoteException | OperationApplicationException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            if(success != null) success.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },null);
            mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Same flow as `getProduct`, but the URL is built from the resource path and the resources are
     * cached under this resource id.
     */
    public void getResource(final int id,final NetworkRequestListener success) {
        String url = RESOURCE_PATH+Integer.toString(id);
        Log.i(TAG, "HTTP Request: " + url);
        JsonObjectRequest jsonObjectRequest = new RequestWithToken(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray resources = response.getJSONArray("resources");
                                    mCache.syncResources(resources,id);
                                } catch (JSONException | RemoteException | OperationApplicationException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        if(success != null) success.onSuccess(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            },null);
       mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Width and height of 0 ask Volley to decode the bitmap at full size. There is no error
     * listener, so a failed load leaves the view unchanged. Volley delivers on the main thread, so
     * setting the bitmap directly is allowed.
     */
    public void getImage(String url, final ImageView imageView) {
        ImageRequest request = new ImageRequest(url,
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }
            }, 0, 0, null,
        null);
       mRequestQueue.add(request);
    }

    /**
     * `res_url` is appended straight to the host, so it must begin with `/`. A successful JSON
     * response goes to the listener unchanged.
     */
    public void getStreamingUrl(String res_url, final NetworkRequestListener success){

        String url = RESOURCE_URL_PATH+res_url;
        Log.i(TAG, "HTTP Request: " + url);
        JsonObjectRequest jsonObjectRequest = new RequestWithToken(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            Log.e(TAG,response.toString());
                            if(success != null)
                                try {
                                    success.onSuccess(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A redirect reaches this point as an error. When its response carries a
                    // Location header, the listener gets `{"location": <url>}`; note the key here
                    // is `location`, whereas `httpJsonGET` uses `redirect`. Errors without that
                    // header are dropped silently.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.headers != null && networkResponse.headers.containsKey("Location")) {
                        JSONObject dl_result = new JSONObject();
                        try {
                            dl_result.put("location",networkResponse.headers.get("Location"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(success != null)
                            try {
                                success.onSuccess(dl_result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }
        });
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Blocking variant that returns the redirect target as a string, or null. It does network I/O
     * and calls `blockingGetAuthToken`, so it must be called off the main thread. The token is
     * requested before connectivity is checked. A 2xx body carries no `redirect` key, so it also
     * gives null.
     */
    public String getDownloadUrl(String res_url){
        String url = RESOURCE_URL_PATH+res_url;
        AccountManager accountManager = AccountManager.get(mContext);
        boolean isConnected = isNetworkAvailable();
        try {
            String mAuthToken = accountManager.blockingGetAuthToken(getAccount(), "Default", false);

            if(isConnected) {
                JSONObject result = httpJsonGET(url,mAuthToken);
                if((result != null)&&result.has("redirect")) {
                    try {
                        return result.getString("redirect");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Async counterpart of the method above, with the same redirect-to-`location` handling as
     * `getStreamingUrl`; the listener gets either the JSON body or the Location wrapper.
     */
    public void getDownloadUrl(final String res_url, final NetworkRequestListener success){
        String url = RESOURCE_URL_PATH+res_url;
        Log.i(TAG, "HTTP Request: " + url);
        JsonObjectRequest jsonObjectRequest = new RequestWithToken(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    Log.e(TAG,response.toString());
                    if(success != null)
                        try {
                            success.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.headers != null && networkResponse.headers.containsKey("Location")) {
                        JSONObject dl_result = new JSONObject();
                        try {
                            dl_result.put("location",networkResponse.headers.get("Location"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(success != null)
                            try {
                                success.onSuccess(dl_result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }
        });
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * An id of 0 requests the root category list. The `categories` array is cached under the given
     * id, level and account. Children are then fetched recursively with a null listener while the
     * next level is at most 2. Example: a call at level 0 queues level-1 requests, and those queue
     * level-2 requests. Level-2 responses compute 3 and stop, so the walk spans three levels.
     */
    public void getCategory(final int id, final int mLevel, final int accountId, final NetworkRequestListener success) {
        String url;
        if(id != 0) {
            url = CATEGORY_API + Integer.toString(id);
        } else {
            url = CATEGORY_API;
        }

        Log.i(TAG, "HTTP Request: " + url);

        JsonObjectRequest jsonObjectRequest = new RequestWithToken(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            final int nxtLevel = mLevel +1;
                            Log.d(TAG,"Response: "+response.toString());
                            if(response.has("categories")) {
                                final JSONArray category = response.getJSONArray("categories");
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Runs on the serial background executor; a sync
                                            // failure is only logged and does not stop the child
                                            // requests queued below.
                                            mCache.syncCategory(category, id,mLevel,accountId);
                                        } catch (JSONException | RemoteException | OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                //recursively fetch children up to level 2
                                if(nxtLevel <=2) {
                                    // Each child is read with `getInt("id")`; a missing id throws,
                                    // which ends the loop and skips both the broadcast and the
                                    // listener call for this response.
                                    for(int i=0; i < category.length(); i++){
                                        JSONObject obj = (JSONObject) category.get(i);
                                        getCategory(obj.getInt("id"),nxtLevel,accountId,null);
                                    }

                                    // Sent after the child requests are queued, not after they
                                    // finish. Every response that reaches this branch sends it
                                    // again, so receivers may get several `category_sync`
                                    // broadcasts during one walk.
                                    Intent intent = new Intent("category_sync");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                            //get items if any and sync them to db on background thread
                            if(response.has("items")) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Items are cached under the id in the response's
                                            // `category` object, not under the `id` argument, so
                                            // for a root request (id 0) the server-supplied id is
                                            // what counts.
                                            JSONObject objectCat = response.getJSONObject("category");
                                            JSONArray items = response.getJSONArray("items");
                                            mCache.syncItem(items,objectCat.getInt("id"));
                                        } catch (JSONException | RemoteException | OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            // The listener runs as soon as the background syncs are queued, so it
                            // cannot rely on the cache being up to date yet.
                            if(success != null) success.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);

        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Wraps the event array in an envelope with device, OS and app details and posts it with a
     * bearer token. If building the envelope throws JSONException, the method returns without
     * sending anything. A null array is left out because `putOpt` skips null values. Errors are
     * only logged.
     */
    public void sendEvents(JSONArray arrayObjects,final NetworkRequestListener success){
        IVAccounts accounts = IVAccounts.getInstance(mContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id",accounts.getDeviceID());
            jsonObject.put("os","Android");
            // The platform SDK level is sent as a string, for example `"23"`, not as the release
            // name.
            jsonObject.put("os_version", Integer.toString(Build.VERSION.SDK_INT));
            if(mIsWhiteLabel){
                // In white-label builds the active account's id is appended to the app name. This
                // assumes `getActiveAccount()` returns an account whenever this flag is set.
                jsonObject.put("app","StreamHost"+accounts.getActiveAccount().accountId);
            }else{
                jsonObject.put("app","StreamHost");
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonObject.put("app_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                jsonObject.put("app_version", "Unknown");
            }

            jsonObject.putOpt("events", arrayObjects);
        } catch (JSONException e) {
            return;
        }
        final JsonObjectRequest jsonObjectRequest = new RequestWithToken(Request.Method.POST, SEND_EVENTS_PATH, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            if (success != null) success.onSuccess(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.e(TAG,"Send Events Error: "+error.getMessage());
            }
        }
            );
        mRequestQueue.add(jsonObjectRequest);
    }
}
