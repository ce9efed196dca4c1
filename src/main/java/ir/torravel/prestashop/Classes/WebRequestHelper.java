/*
 * Sends requests to the web service URL and reports each reply to the calling activity's
 * onWebServiceResponse, together with a request id. Plain form POSTs go through a shared Volley
 * queue that is created lazily, and zip replies are unpacked to text. Multipart uploads with files
 * run on a new thread using HttpURLConnection and post their result back through a Handler created
 * on the calling thread. Every send checks connectivity first and returns null without sending
 * when offline. Otherwise it returns a timestamp id that the activity can match against the
 * pendingRequest argument of the callback. Success and failure use the same callback, told apart
 * by the boolean flag.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WebRequestHelper {
    /**
     * Created on first use from the application context and reused by all later Volley requests.
     */
    private static com.android.volley.RequestQueue requestQueue;

    /**
     * A 15-digit local timestamp down to the millisecond. Two requests in the same millisecond get
     * the same id. It also serves as the multipart boundary suffix.
     */
    private static String createRequestId() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Same as sendRequestWithProgress, but no wait dialog is shown.
     */
    public static String sendRequest(BaseWebActivity activity, String method, HashMap<String, String> parameters) {
        return sendVolleyRequest(activity, method, parameters, false);
    }

    /**
     * Post fields and files to server as multipart form data on a background thread
     */
    static String postMultipartAsync(BaseWebActivity activity, String method, HashMap<String, String> fields, HashMap<String, String> images) {
        if (!isNetworkAvailable(activity)) {
            ToolsCore.displayWarning(Tr.trans("Please check your internet connection."));
            return null;
        }
        // Returned at once, while the upload thread is still running. The reply arrives later
        // through the handler.
        final String pendingRequest = createRequestId();
        // The Handler binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, normally the UI thread. The callbacks then run there.
        final Handler handler = new Handler();
        new Thread(() -> postMultipart(handler, pendingRequest, activity, method, fields, images)).start();
        return pendingRequest;
    }

    private static String sendVolleyRequest(BaseWebActivity activity, final String method, final HashMap<String, String> parameters, boolean hasWaitDialog) {
        if (!isNetworkAvailable(activity)) {
            ToolsCore.displayWarning(Tr.trans("Please check your internet connection."));
            return null;
        }
        if (hasWaitDialog) {
            activity.showWaitDialog();
        }
        final String pendingRequest = createRequestId();
        ConnectionSetup.prepare();
        com.android.volley.toolbox.StringRequest rq = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WebServiceCore.getWebServiceUrl(),
                (String response) -> notifyMessage(activity, pendingRequest, method, response),
                (com.android.volley.VolleyError error) -> notifyVolleyError(activity, pendingRequest, method, error)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the POST body. The fields are built with true
                // here, while the multipart path passes false.
                return WebServiceCore.createRequestFields(method, parameters, true);
            }

            // Responses sent as zip are unpacked to a string
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                // The header is looked up by the exact key "content-type" and compared for exact
                // equality. A value carrying parameters, such as "application/zip; x=y", falls
                // through to normal string parsing.
                String contentType = response.headers.get("content-type");
                if (contentType != null && contentType.equals("application/zip")) {
                    String string = ZipUtil.unzipToString(response.data);
                    return com.android.volley.Response.success(string, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                }
                return super.parseNetworkResponse(response);
            }
        };
        // 10000 ms timeout with one retry. The backoff multiplier of 1.0 keeps the retry at 10000
        // ms, so one call can take about 20 seconds before failing.
        rq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 1, 1.0F));
        // Caching is turned off so that every POST reaches the server.
        rq.setShouldCache(false);
        if (requestQueue == null)
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity.getApplicationContext());
        requestQueue.add(rq);
        return pendingRequest;
    }

    private static void postMultipart(Handler uiHandler, final String pendingRequest, BaseWebActivity activity, final String method, final HashMap<String, String> fields, final HashMap<String, String> images) {
        ConnectionSetup.prepare();
        try {
            // Uses the request id to make the boundary differ between requests: 27 dashes followed
            // by the 15-digit id.
            final String boundary = "---------------------------" + pendingRequest;
            // Each file part is preceded by CRLF, two dashes, the boundary and CRLF. The closing
            // form adds a trailing "--" and ends the body.
            final byte[] boundaryBytes = ("\r\n--" + boundary + "\r\n").getBytes("US-ASCII");
            final byte[] finishBoundaryBytes = ("\r\n--" + boundary + "--").getBytes("US-ASCII");
            // The field format includes the boundary line itself, so plain fields write boundary,
            // header and value in one string. File parts instead write boundaryBytes separately.
            final String normalOutputFormat = "\r\n--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"%s\";\r\n\r\n%s";
            URL url = new URL(WebServiceCore.getWebServiceUrl());
            // Both branches call openConnection. The cast to HttpsURLConnection applies only to
            // https URLs.
            HttpURLConnection connection = (url.getProtocol().equals("https") ?
                    (HttpsURLConnection) url.openConnection() :
                    (HttpURLConnection) url.openConnection());
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setConnectTimeout(10000);
            HashMap<String, String> sharedFields = WebServiceCore.createRequestFields(method, fields, false);
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            if (sharedFields != null) {
                for (Map.Entry<String, String> field : sharedFields.entrySet()) {
                    // Field names and values are encoded as UTF-8, while the boundaries are plain
                    // ASCII.
                    byte[] bytes = String.format(normalOutputFormat, field.getKey(), field.getValue()).getBytes("UTF-8");
                    request.write(bytes, 0, bytes.length);
                }
            }
            if (images != null) {
                // Each map key is the form field name, and each value is a local file path. The
                // full path also becomes the filename in the part header.
                for (Map.Entry<String, String> field : images.entrySet()) {
                    request.write(boundaryBytes, 0, boundaryBytes.length);
                    String complexOutputFormat = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" +
                            "Content-Type: application/octet-stream\r\n\r\n";
                    byte[] bytes = String.format(complexOutputFormat, field.getKey(), field.getValue()).getBytes("UTF-8");
                    request.write(bytes, 0, bytes.length);
                    File file = new File(field.getValue());
                    FileInputStream photoStream = new FileInputStream(file);
                    // Copies the file in chunks of at most 1 MiB (1048576 bytes), sized by
                    // available(). A read returning 0 or -1 ends the loop.
                    int bytesAvailable = Math.min(photoStream.available(), (1024 * 1024));
                    byte[] buffer = new byte[bytesAvailable];
                    int bytesRead = photoStream.read(buffer, 0, bytesAvailable);
                    while (bytesRead > 0) {
                        request.write(buffer, 0, bytesRead);
                        bytesAvailable = Math.min(photoStream.available(), (1024 * 1024));
                        bytesRead = photoStream.read(buffer, 0, bytesAvailable);
                    }
                    photoStream.close();
                }
            }
            // Writes the closing boundary after the last part.
            request.write(finishBoundaryBytes, 0, finishBoundaryBytes.length);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // getInputStream sends the request and waits for the reply. An HTTP error status
            // throws here and is reported through the catch block.
            DataInputStream streamReader = new DataInputStream(connection.getInputStream());
            byte[] buffer = new byte[1024];
            int receivedBytesCount = streamReader.read(buffer, 0, buffer.length);
            while (receivedBytesCount > 0) {
                response.write(buffer, 0, receivedBytesCount);
                receivedBytesCount = streamReader.read(buffer, 0, buffer.length);
            }
            streamReader.close();
            // The whole body is posted to the handler's thread and converted with the default
            // charset in notifyStreamSuccess.
            uiHandler.post(() -> notifyStreamSuccess(activity, pendingRequest, method, response));
            request.flush();
            request.close();
        } catch (final Exception ex) {
            // Any exception, whether I/O, HTTP error or a missing file, is reported as a failure.
            // Its message, which may be null, is the content.
            uiHandler.post(() -> notifyException(activity, pendingRequest, method, ex));
        }
    }

    private static void notifyVolleyError(BaseWebActivity activity, String pendingRequest, String origin, com.android.volley.VolleyError error) {
        // The Volley error message, possibly null, is passed as the response content with success
        // false.
        activity.onWebServiceResponse(false, pendingRequest, origin, error.getMessage());
    }

    private static void notifyStreamSuccess(BaseWebActivity activity, String pendingRequest, String origin, ByteArrayOutputStream stream) {
        activity.onWebServiceResponse(true, pendingRequest, origin, stream.toString());
    }

    private static void notifyException(BaseWebActivity activity, String pendingRequest, String origin, Exception ex) {
        activity.onWebServiceResponse(false, pendingRequest, origin, ex.getMessage());
    }

    private static void notifyMessage(BaseWebActivity activity, String pendingRequest, String origin, String response) {
        activity.onWebServiceResponse(true, pendingRequest, origin, response);
    }

    /**
     * A null ConnectivityManager or no active network gives false. The active network must also be
     * connected, not just connecting.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same as sendRequest, but first shows the activity's wait dialog.
     */
    public static String sendRequestWithProgress(BaseWebActivity activity, String method, HashMap<String, String> parameters) {
        return sendVolleyRequest(activity, method, parameters, true);
    }
}
