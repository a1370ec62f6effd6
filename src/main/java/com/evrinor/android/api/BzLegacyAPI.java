/*
 * Talks to the account's cluster servers over HttpURLConnection for login, host listing and
 * logout, and prepares restores through a Retrofit file-info call. Each request URL is built by
 * formatting the cluster authority pattern with a cluster number and appending a fixed path.
 * Login, host listing and logout go through bzPostRequest or bzGetRequest, which return the raw
 * body on 200 and turn other status codes into BzAPIException types. A process-wide CookieManager
 * is installed as the default cookie handler, so cookies from one response ride along on later
 * requests; loginRequest empties it first. initiateRestoreRequest runs FileInfoCallable on its own
 * thread with a time limit and turns the outcome into a DownloadPrep status.
 */
package com.evrinor.android.api;

import android.text.TextUtils;
import android.util.Log;

import com.evrinor.android.BuildConfig;
import com.evrinor.android.api.BzAPI.FileInfo;
import com.evrinor.android.api.BzAPI.Result;
import com.evrinor.android.model.Authorization;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.V5Authorization;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.utils.ExceptionUtil;
import com.evrinor.android.utils.StringUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java.net.HttpURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Calls to the legacy login, host listing and logout endpoints, plus restore preparation.
 */
public class BzLegacyAPI {

    /**
     * Serves both as the query parameter name for the cluster number in hostListingRequest and as
     * a public key, so changing it changes what the server receives.
     */
    public static final String BZ_ATTR_CLUSTER_NUM = "cluster_num";

    private final static String BZ_FTP001 = "bzftp001";
    private final static String BZ_FTP002 = "bzftp002";

    private final static String BZ_API_VERSION = "version";

    /**
     * Form field names in the login body; getQueryString URL-encodes both names and values before
     * they are sent.
     */
    private static final String BZ_API_PASSWORD = "password";
    public static final String BZ_API_DEVICE_ID = "bz_device_id";
    private static final String BZ_API_EMAIL_ADDRESS = "emailaddr";

    /**
     * Login form parameters, rebuilt on every loginRequest call. The field is static, so all
     * callers share one list and each login replaces the previous one.
     */
    private static List<NameValuePair> mLoginParams;

    /**
     * Names of the host listing query parameters, together with BZ_ATTR_CLUSTER_NUM and
     * BZ_API_DEVICE_ID.
     */
    public static final String BZ_MSG_USER_ID = "user_id";
    public static final String BZ_MSG_DISPLAY_NAME = "display_name";
    public static final String BZ_MSG_API_AUTH_TOKEN = "api_auth_token";

    public static final String BZ_MSG_LAST_BACKUP_DATE = "last_backup_date_milllis";
    public static final String BZ_MSG_HGUID = "hguid";
    public static final String BZ_MSG_VOLATILE_FILE_ID = "volatile_file_id";
    public static final String BZ_MSG_SIZE_IN_BYTES = "size_in_bytes";

    /**
     * The error_reason values that both request helpers recognise in a 401 body. Any other value,
     * or a body that is missing or unreadable, ends as AUTHORIZATION_ERROR.
     */
    private static final String BZ_MSG_ERROR_SIGNIN = "signin_failed";
    public static final String BZ_MSG_ERROR_AUTHORIZATION_PRIV_PASS_PHRASE = "authorization_priv_pass_phrase_failed";
    private static final String BZ_MSG_ERROR_SESSION_TIMEOUT = "session_timeout";
    private static final String BZ_MSG_ERROR_REASON = "error_reason";

    private static final String BZ_GOOD_REASON = "t_aaaaaa";

    /**
     * Paths are appended straight to a cluster authority with no separator added, so an authority
     * ending in a slash would give a double slash.
     */
    private final static String BZ_LOGIN_PATH = "/api/v2/login";
    private final static String BZ_HOSTS_PATH = "/api/v2/hosts";
    private final static String BZ_LOGOUT_PATH = "/api/v2/logout";

    private final static String TAG = "BzApi";
    private static final boolean USE_LOCAL_SERVER = false;
    /**
     * Used for both the connect and the read timeout in the two request helpers: 600000 ms is 10
     * minutes each.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 600000;

    private static final int BUFFERED_BYTES_TO_READ = 1024 * 1024;

    private static final CookieManager mCookieManager = new CookieManager();

    static {
        // Setting the default handler makes every HttpURLConnection in the process store and send
        // cookies through mCookieManager, not only the requests in this class.
        CookieHandler.setDefault(mCookieManager);
    }

    /**
     * Formatted with a cluster number as its single argument to give the base URL of every request
     * here.
     */
    public static final String DEFAULT_CLUSTER_AUTHORITY_URL_PATTERN = BuildConfig.CLUSTER_AUTHORITY_URL_PATTERN;

    /**
     * Cluster that login always uses, and the one logout falls back to when no cluster number is
     * given.
     */
    private final static String DEFAULT_CLUSTER = "000";

    private final static String RESTORE_HOST_URL_PATTERN = "https://%s.evrinor.com";


    /**
     * Posts the credentials, device id and version as a form to the default cluster's login path
     * and builds an Authorization from the JSON reply. JSON, number-parsing and I/O failures are
     * reported and rethrown as the matching BzAPIException types. Exceptions that bzPostRequest
     * raises as BzAPIException, such as SIGN_IN_ERROR, reach the caller unchanged.
     */
    public static Authorization loginRequest(String bzUrl, String bzEmail, String bzPassword, String bzDeviceId, String bzVersion, BackblazeApplication application) throws BzAPIException {
        // Empties the shared cookie store first so that no cookies left from an earlier session
        // are sent with the login.
        mCookieManager.getCookieStore().removeAll();

        mLoginParams = new ArrayList<NameValuePair>();
        mLoginParams.add(new BasicNameValuePair(BzLegacyAPI.BZ_API_EMAIL_ADDRESS, bzEmail));
        mLoginParams.add(new BasicNameValuePair(BzLegacyAPI.BZ_API_PASSWORD, bzPassword));
        mLoginParams.add(new BasicNameValuePair(BzLegacyAPI.BZ_API_DEVICE_ID, bzDeviceId));
        mLoginParams.add(new BasicNameValuePair(BzLegacyAPI.BZ_API_VERSION, bzVersion));

        try {
            // The order of the pairs in mLoginParams sets the order of the fields in the posted
            // body.
            String response = bzPostRequest(String.format(DEFAULT_CLUSTER_AUTHORITY_URL_PATTERN, DEFAULT_CLUSTER), BZ_LOGIN_PATH, mLoginParams, application);
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                return Authorization.fromJson(jsonObject);
            }
            else {
                ExceptionUtil.reportException(TAG, "loginRequest: null response returned.");
                throw new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR);
            }
        }
        catch (JSONException e) {
            ExceptionUtil.reportException(TAG, e);
            throw new BzAPIException(BzAPIException.ExceptionType.JSON_PARSE_ERROR);
        }
        catch (NumberFormatException e) {
            ExceptionUtil.reportException(TAG, e);
            throw new BzAPIException(BzAPIException.ExceptionType.NUMBER_PARSE_ERROR);
        }
        catch (IOException e) {
            ExceptionUtil.reportException(TAG, e);
            throw new BzAPIException(BzAPIException.ExceptionType.IO_ERROR);
        }
    }

    /**
     * Sends a GET to the user's own cluster with user id, token, cluster number and device id as
     * query parameters, and expects a JSON array with one object per host. The same failures as in
     * loginRequest are mapped to the same exception types.
     */
    public static List<Host> hostListingRequest(String bzUserId, String bzAuthToken, String bzClusterNumber, String bzDeviceId, BackblazeApplication application) throws BzAPIException {
        // The cluster number picks the server and is also sent as a parameter, so both come from
        // the same argument.
        String bzHostAuthority = String.format(DEFAULT_CLUSTER_AUTHORITY_URL_PATTERN, bzClusterNumber);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(BZ_MSG_USER_ID, bzUserId));
        params.add(new BasicNameValuePair(BZ_MSG_API_AUTH_TOKEN, bzAuthToken));
        params.add(new BasicNameValuePair(BZ_ATTR_CLUSTER_NUM, bzClusterNumber));
        params.add(new BasicNameValuePair(BZ_API_DEVICE_ID, bzDeviceId));

        ArrayList<Host> hosts = new ArrayList<Host>();
        try {
            String response = bzGetRequest(bzHostAuthority, BZ_HOSTS_PATH, params, application);
            if (response != null) {
                JSONArray jsonArray = new JSONArray(response);
                // Walks the array from last to first, so the list comes back reversed. For three
                // objects it reads indices 2, 1 and 0, and the host at index 2 becomes element 0.
                for (int i = jsonArray.length(); i > 0; i--) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i - 1);

                    hosts.add(Host.fromJson(jsonObject));
                }

                // An empty array gives an empty list, not an exception.
                return hosts;
            }
            else {
                ExceptionUtil.reportException(TAG, "hostListingRequest: null response returned.");
                throw new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR);
            }
        }
        catch (JSONException e) {
            ExceptionUtil.reportException(TAG, e);
            throw new BzAPIException(BzAPIException.ExceptionType.JSON_PARSE_ERROR);
        }
        catch (NumberFormatException e) {
            ExceptionUtil.reportException(TAG, e);
            throw new BzAPIException(BzAPIException.ExceptionType.NUMBER_PARSE_ERROR);
        }
        catch (IOException e) {
            ExceptionUtil.reportException(TAG, e);
            throw new BzAPIException(BzAPIException.ExceptionType.IO_ERROR);
        }
    }

    /**
     * Best-effort logout: builds the logout URL for the given cluster, or for DEFAULT_CLUSTER when
     * it is null. Any IOException or BzAPIException is reported and swallowed, so this method
     * never throws checked exceptions and callers cannot tell whether logout worked.
     */
    public static void logoutRequest(String bzClusterNumber, BackblazeApplication application) {
        String bzClusterAuthority;
        if (bzClusterNumber != null) {
            bzClusterAuthority = String.format(DEFAULT_CLUSTER_AUTHORITY_URL_PATTERN, bzClusterNumber);
        }
        else {
            bzClusterAuthority = String.format(DEFAULT_CLUSTER_AUTHORITY_URL_PATTERN, DEFAULT_CLUSTER);
        }

        try {
            // With null params no query string is added. The response body is ignored; only the
            // cookies held by the default handler go with the request.
            bzGetRequest(bzClusterAuthority, BZ_LOGOUT_PATH, null, application);
        }
        catch (IOException e) {
            ExceptionUtil.reportException(TAG, e);
        }
        catch (BzAPIException e) {
            ExceptionUtil.reportException(TAG, e);
        }
    }

    /**
     * Immutable pairing of a restore outcome with the file info it came from.
     */
    public static class DownloadPrep {
        public enum Status {
            READY_TO_STREAM,
            TRY_AGAIN_LATER,
            UNDOWNLOADABLE,
            TREE_CACHE_EVICTED,
            HTTP_CONNECTION_TIMEOUT,
            UNKNOWN, // backend errors we have not yet mapped into a status category
        }
        public final Status status;
        /**
         * Set only when the server returned file info, that is READY_TO_STREAM, TRY_AGAIN_LATER
         * and one of the UNDOWNLOADABLE paths; null for every other status.
         */
        public final BzAPI.FileInfo.Response fileInfo;

        public DownloadPrep(Status status, BzAPI.FileInfo.Response fileInfo) {
            this.status = status;
            this.fileInfo = fileInfo;
        }
    }

    /**
     * Asks the tree API for file info and maps it to a DownloadPrep. The two flags decide the
     * result: readyToStream with canDownload gives READY_TO_STREAM; canDownload without
     * readyToStream gives TRY_AGAIN_LATER; no canDownload gives UNDOWNLOADABLE either way. Server
     * errors, thrown failures, timeouts and interruptions all become a status rather than an
     * exception.
     */
    public static DownloadPrep initiateRestoreRequest(String authToken, String userId, String bzFileId, String hguid, String clusterNum, String bzDisplayName) throws BzAPIException {
        final int TIMEOUT_MS = 300000;
        // A new single-thread executor per call keeps the blocking Retrofit execute() off the
        // caller's thread so future.get can bound the wait.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Result<FileInfo.Response>> future = executor.submit(new FileInfoCallable(hguid, bzFileId, clusterNum, bzDisplayName, authToken, userId));
        // shutdown only stops new tasks from being accepted; the task already submitted still
        // runs, and the thread ends once it finishes, so executors do not pile up over repeated
        // calls.
        executor.shutdown();
        try {
            // The wait is 300000 ms, which is 5 minutes.
            Result<FileInfo.Response> fileInfoResult = future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // Result fields are checked in a fixed order (success, then error, then throwable), so
            // a Result with more than one set is judged by the first.
            if (fileInfoResult.success != null) {
                FileInfo.Response fileInfo = fileInfoResult.success;
                if (fileInfo.readyToStream) {
                    if (fileInfo.canDownload) {
                        return new DownloadPrep(DownloadPrep.Status.READY_TO_STREAM, fileInfo);
                    }
                    else {
                        return new DownloadPrep(DownloadPrep.Status.UNDOWNLOADABLE, fileInfo);
                    }
                }
                else if (fileInfo.canDownload) {
                    return new DownloadPrep(DownloadPrep.Status.TRY_AGAIN_LATER, fileInfo);
                }
                else {
                    return new DownloadPrep(DownloadPrep.Status.UNDOWNLOADABLE, fileInfo);
                }
            }
            else if (fileInfoResult.error != null) {
                // Only a 500 whose message is exactly "timeout" counts as TREE_CACHE_EVICTED; a
                // 500 with any other or no message, and every other error status, becomes UNKNOWN.
                if (fileInfoResult.error.status == 500 && fileInfoResult.error.message != null && fileInfoResult.error.message.equals("timeout")) {
                    return new DownloadPrep(DownloadPrep.Status.TREE_CACHE_EVICTED, null);
                }
                else {
                    return new DownloadPrep(DownloadPrep.Status.UNKNOWN, null);
                }
            }
            else if (fileInfoResult.throwable != null) {
                // A transport failure from FileInfoCallable, such as an IOException during
                // execute, is reported as UNDOWNLOADABLE, not as a timeout.
                return new DownloadPrep(DownloadPrep.Status.UNDOWNLOADABLE, null);
            }
            else {
                return new DownloadPrep(DownloadPrep.Status.UNDOWNLOADABLE, null);
            }
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread so the abandoned HTTP call can stop; the
            // caller gets HTTP_CONNECTION_TIMEOUT right away.
            future.cancel(true);
            return new DownloadPrep(DownloadPrep.Status.HTTP_CONNECTION_TIMEOUT, null);
        } catch (Exception e) {
            return new DownloadPrep(DownloadPrep.Status.UNDOWNLOADABLE, null);
        }
    }

    /** A callable that returns the file info as a BzAPI result instead of throwing on I/O errors.
     *
     */
    private static class FileInfoCallable implements Callable<Result<FileInfo.Response>> {
        /**
         * Request values captured at construction; call() reads them on the executor thread.
         */
        private String hguid;
        private String bzFileId;
        private String bzDisplayName;
        private String authToken;
        private String userId;
        private String clusterNum;

        public FileInfoCallable(String hguid, String bzFileId, String bzClusterNum, String bzDisplayName, String bzAuthToken, String bzUserId) {
            this.hguid = hguid;
            this.bzFileId = bzFileId;
            this.clusterNum = bzClusterNum;
            this.bzDisplayName = bzDisplayName;
            this.authToken = bzAuthToken;
            this.userId = bzUserId;
        }

        @Override
        public Result<FileInfo.Response> call() throws Exception {
            // Takes the shared tree API from the BzRetrofit singleton rather than building a
            // client per request.
            B1Api2 api = BzRetrofit.getInstance().getB1TreeAPI();
            // The display name is sent in hex form through StringUtil.toHexString; the other
            // fields go as given.
            FileInfo.Request fileInfoRequest = new FileInfo.Request.Builder().
                    fileId(bzFileId).
                    hexTopLevelDriveName(StringUtil.toHexString(bzDisplayName)).
                    clusterNum(clusterNum).
                    hguid(hguid).
                    build();
            Call<FileInfo.Response> fileInfo = api.fileInfo(authToken, userId, fileInfoRequest);
            Response<FileInfo.Response> response = null;
            try {
                // execute() blocks this executor thread until the call finishes or fails; only
                // IOException is turned into a Result here, other exceptions leave call() and show
                // up in the caller as ExecutionException.
                response = fileInfo.execute();
            } catch (IOException e) {
                return new Result<FileInfo.Response>(e);
            }

            if (response != null) {
                // A successful response with a body is the only path that yields file info.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        return new Result<FileInfo.Response>(response.body());
                    }
                } else {
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        // The error body is decoded as a BzError so the caller can read its status
                        // and message, for example to detect the 500 "timeout" case.
                        BzError error = gson.fromJson(response.errorBody().charStream(), BzError.class);
                        return new Result<FileInfo.Response>(error);
                    }
                }
            }
            // Reached when a successful response has no body, or a failed one has no error body;
            // both become VALUE_WAS_NULL_ERROR.
            return new Result<FileInfo.Response>(new BzAPIException(BzAPIException.ExceptionType.VALUE_WAS_NULL_ERROR));
        }
    }

    /**
     * Adds the Authorization and Account-Id headers from V5Authorization only when both values are
     * non-empty; otherwise it logs and the request goes out without either header. It must run
     * before the connection connects, which is why both helpers call it before getOutputStream or
     * getResponseCode.
     */
    private static void setV5Headers(HttpURLConnection connection) {
        if (TextUtils.isEmpty(V5Authorization.getAuthToken()) || TextUtils.isEmpty(V5Authorization.getAccountID())) {
            Log.e(TAG, "bad V5 header");
        } else {
            connection.setRequestProperty("Authorization", V5Authorization.getAuthToken());
            connection.setRequestProperty("Account-Id", V5Authorization.getAccountID());
        }
    }

    /**
     * Posts params as a URL-encoded form to authority plus path and returns the body on 200. 204,
     * 400, 401 and other codes are thrown as NO_CONTENT_ERROR, BAD_REQUEST_ERROR, an auth-related
     * type or SERVER_ERROR. Every code except 200 and 401 is also reported first.
     */
    private static String bzPostRequest(String bzHostAuthority, String path, List<NameValuePair> params, BackblazeApplication application) throws IOException, BzAPIException {

        URL url = null;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        BufferedReader bufferedErrorReader = null;
        try {
            url = new URL(bzHostAuthority + path);
            if (shouldLogUrl()) {
                Log.i(TAG, "bz: post: " + url);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(CONNECTION_TIMEOUT_IN_MILLISECONDS);
            connection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLISECONDS);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            String queryString = getQueryString(params);
            // The fixed length is the byte count of the query string. URLEncoder output is plain
            // ASCII, so it matches what writeBytes sends, which writes one byte per char.
            connection.setFixedLengthStreamingMode(queryString.getBytes().length);

            // Request headers go in after the streaming mode is set and before getOutputStream,
            // which opens the connection.
            setV5Headers(connection);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes(queryString);
            outputStream.flush();
            outputStream.close();
            // already closed, so the cleanup below must not close it again
            outputStream = null;

            // getResponseCode waits for the full server reply, bounded by the 10-minute read
            // timeout.
            int responseCode = connection.getResponseCode();

            if (responseCode != 200 && responseCode != 401) {
                ExceptionUtil.reportException(TAG, "bzPostRequest: API path: " + path + ".  Response code is: " + responseCode + " and response message is: " + connection.getResponseMessage());
            }
            if (responseCode == 200) {
                // Lines are joined with no separator, so line breaks in the body are dropped. That
                // is harmless for the JSON parsed by the callers.
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();

                return stringBuilder.toString();
            }
            else if (responseCode == 204) {
                // Only 200 returns a value, so even a 204 success reaches the caller as a
                // NO_CONTENT_ERROR exception.
                throw new BzAPIException(BzAPIException.ExceptionType.NO_CONTENT_ERROR);
            }
            else if (responseCode == 400) {
                throw new BzAPIException(BzAPIException.ExceptionType.BAD_REQUEST_ERROR);
            }
            else if (responseCode == 401) {
                try {
                    // On 401 the explanation comes from the error stream, which is expected to be
                    // a JSON object with an error_reason field.
                    bufferedErrorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedErrorReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedErrorReader.close();

                    // A body that is not JSON, or lacks error_reason, throws JSONException from
                    // the constructor or getString. The empty catch below absorbs it and the code
                    // falls through to AUTHORIZATION_ERROR.
                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                    if (jsonObject.getString(BZ_MSG_ERROR_REASON).equals(BZ_MSG_ERROR_SIGNIN)) {
                        ExceptionUtil.reportException(TAG, "bzPostRequest: Unauthorized response code, response object is: " + jsonObject.toString());
                        throw new BzAPIException(BzAPIException.ExceptionType.SIGN_IN_ERROR);
                    }
                    else if (jsonObject.getString(BZ_MSG_ERROR_REASON).equals(BZ_MSG_ERROR_AUTHORIZATION_PRIV_PASS_PHRASE)) {
                        ExceptionUtil.reportException(TAG, "bzPostRequest: Unauthorized response code, response object is: " + jsonObject.toString());
                        throw new BzAPIException(BzAPIException.ExceptionType.UNAUTHORIZED_PRIVATE_KEY_ERROR);
                    }
                    else if (jsonObject.getString(BZ_MSG_ERROR_REASON).equals(BZ_MSG_ERROR_SESSION_TIMEOUT)) {
                        // A session timeout is thrown without a report, unlike the other two
                        // recognised reasons.
                        throw new BzAPIException(BzAPIException.ExceptionType.APP_SESSION_TIMEOUT_ERROR);
                    }

                } catch(IOException e){
                } catch (JSONException e) {
                }

                // fall through
                ExceptionUtil.reportException(TAG, "bzPostRequest: API path: " + path + ".  Response code is: " + responseCode + " and response message is: " + connection.getResponseMessage());
                // Also reached when error_reason holds a value not listed among the constants; the
                // response message is reported alongside the path.
                throw new BzAPIException(BzAPIException.ExceptionType.AUTHORIZATION_ERROR);
            }
            else {
                throw new BzAPIException(BzAPIException.ExceptionType.SERVER_ERROR);
            }
        }
        finally {
            // Disconnect releases the connection in every outcome. The readers may already be
            // closed on the success path; closing a closed BufferedReader again does nothing.
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (bufferedErrorReader != null) {
                bufferedErrorReader.close();
            }
        }
    }

    /**
     * GET counterpart of bzPostRequest: params, when present, go into the URL's query string, not
     * a body. Status codes map to the same exception types in the same way, including the 401
     * parsing of error_reason.
     */
    private static String bzGetRequest(String bzHostAuthority, String path, List<NameValuePair> params, BackblazeApplication application) throws IOException, BzAPIException {
        URL url = null;
        BufferedReader bufferedReader = null;
        BufferedReader bufferedErrorReader = null;
        HttpURLConnection connection = null;
        try {
            // A null params list gives a URL with no "?" at all, while an empty list gives a
            // trailing "?" with nothing after it.
            if (params != null) {
                String queryString = getQueryString(params);
                url = new URL(bzHostAuthority + path + "?" + queryString);
            }
            else {
                url = new URL(bzHostAuthority + path);
            }
            if (shouldLogUrl()) {
                Log.i(TAG, "bz: get: " + url);
            }

            connection = (HttpURLConnection) url.openConnection();

            // Headers are set before getResponseCode below, which sends the request.
            setV5Headers(connection);

            connection.setReadTimeout(CONNECTION_TIMEOUT_IN_MILLISECONDS);
            connection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLISECONDS);
            connection.setDoInput(true);

            int responseCode = connection.getResponseCode();

            if (responseCode != 200 && responseCode != 401) {
                ExceptionUtil.reportException(TAG, "bzGetRequest: API path: " + path + ".  Response code is: " + responseCode + " and response message is: " + connection.getResponseMessage());
            }

            // Same line-joining read as in the POST helper; line breaks in the body are lost.
            if (responseCode == 200) {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();

                return stringBuilder.toString();
            }
            else if (responseCode == 204) {
                throw new BzAPIException(BzAPIException.ExceptionType.NO_CONTENT_ERROR);
            }
            else if (responseCode == 400) {
                throw new BzAPIException(BzAPIException.ExceptionType.BAD_REQUEST_ERROR);
            }
            else if (responseCode == 401) {

                // As in the POST helper, missing or malformed JSON and I/O errors while reading
                // the error stream are swallowed so that control reaches AUTHORIZATION_ERROR.
                try {

                    bufferedErrorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedErrorReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedErrorReader.close();

                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                    if (jsonObject.getString(BZ_MSG_ERROR_REASON).equals(BZ_MSG_ERROR_SIGNIN)) {
                        ExceptionUtil.reportException(TAG, "bzGetRequest: Unauthorized response code, response object is: " + jsonObject.toString());
                        throw new BzAPIException(BzAPIException.ExceptionType.SIGN_IN_ERROR);
                    }
                    else if (jsonObject.getString(BZ_MSG_ERROR_REASON).equals(BZ_MSG_ERROR_AUTHORIZATION_PRIV_PASS_PHRASE)) {
                        ExceptionUtil.reportException(TAG, "bzGetRequest: Unauthorized response code, response object is: " + jsonObject.toString());
                        throw new BzAPIException(BzAPIException.ExceptionType.UNAUTHORIZED_PRIVATE_KEY_ERROR);
                    }
                    else if (jsonObject.getString(BZ_MSG_ERROR_REASON).equals(BZ_MSG_ERROR_SESSION_TIMEOUT)) {
                        throw new BzAPIException(BzAPIException.ExceptionType.APP_SESSION_TIMEOUT_ERROR);
                    }

                } catch(IOException e){
                } catch (JSONException e) {
                }

                // fall through, either IOException throw error above
                // or some unknown error
                ExceptionUtil.reportException(TAG, "bzGetRequest: API path: " + path + ".  Response code is: " + responseCode + " and response message is: " + connection.getResponseMessage());
                throw new BzAPIException(BzAPIException.ExceptionType.AUTHORIZATION_ERROR);
            }
            else {
                // Any code not handled above, such as 403 or 500, ends here after having been
                // reported.
                throw new BzAPIException(BzAPIException.ExceptionType.SERVER_ERROR);
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (bufferedErrorReader != null) {
                bufferedErrorReader.close();
            }
        }
    }

    /**
     * URL-encodes each name and value as UTF-8 and joins the pairs with "&" in list order. For
     * example email "a b" and device "7" give "emailaddr=a+b&bz_device_id=7". An empty list gives
     * an empty string.
     */
    private static String getQueryString(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder buffer = new StringBuilder();
        for (NameValuePair param : params) {
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            buffer.append(URLEncoder.encode(param.getName(), "UTF-8"));
            buffer.append("=");
            buffer.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return buffer.toString();
    }

    /**
     * Switch for the URL logging in both request helpers; as written it returns false, so those
     * Log.i calls never run.
     */
    private final static boolean shouldLogUrl() {
        return false;
    }

}
