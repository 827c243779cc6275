/*
 * Sends log items to their own URLs with HTTP POST through a lazily created Volley queue, one
 * request at a time. postLogs turns a batch into a queue of item-listener pairs; postNextLog sends
 * the head, and that item's listener removes it and starts the next, until the queue is empty or
 * the network is reported unreachable. Results reach a PostLogsListener per item (posted or
 * problematic) and once per batch (success or error). postingInProgress makes postLogs refuse a
 * second batch while one is running.
 */
package com.elderex.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for sending the logs to HTTP server.
 *
 */
public class Postman {

    /**
     * These texts are also the Error messages; listeners tell cases apart by comparing
     * getMessage() with them, e.g. LogsService stops on ERROR_NO_LOGS and the batch listener below
     * ends the batch on ERROR_NO_NETWORK_CONNECTION.
     */
    static final String ERROR_NO_LOGS = "No logs to post";
    static final String ERROR_ALREADY_RUNNING = "Logs posting task is already running";
    static final String ERROR_NO_NETWORK_CONNECTION = "No network connection. Task cancelled and to be rescheduled.";
    static final String ERROR_BAD_RESPONSE = "Bad request";
    static final String ERROR_NO_RESPONSE = "Invalid URL or host does not respond at this moment";

    private static final String TAG = Postman.class.getCanonicalName();

    /**
     * Pending jobs of the running batch; index 0 is the one in flight and is removed only when its
     * callback arrives.
     */
    private final List<Pair<LogItem, PostLogListener>> uploadLogJobList = new ArrayList<>();
    private RequestQueue postQueue;
    private Context context;
    /**
     * Set when a batch starts and cleared when the queue empties, when the network is unreachable,
     * or when there was nothing to send.
     */
    private boolean postingInProgress = false;

    Postman(Context context) {
        this.context = context;
    }

    /**
     * A second call before the batch ends gets ERROR_ALREADY_RUNNING and leaves the running batch
     * untouched. A null or empty list reports ERROR_NO_LOGS at once.
     */
    synchronized void postLogs(List<LogItem> logItemsToPost, final PostLogsListener postLogsListener) {
        if(postingInProgress) {
            postLogsListener.onError(new Error(ERROR_ALREADY_RUNNING));
            return;
        }
        postingInProgress = true;

        if(logItemsToPost != null && logItemsToPost.size() > 0) {
            Log.i(TAG, "Starting the post of " + logItemsToPost.size() + " logs ...");
            for(final LogItem logItem : logItemsToPost) {
                uploadLogJobList.add(new Pair<>(logItem, new PostLogListener() {
                    @Override
                    public void onSuccess(LogItem logItem) {
                        // onLogPosted is reported only here, so delegated, failed and unsent items
                        // are never reported as posted; in LogsService that keeps them in the
                        // vault.
                        postLogsListener.onLogPosted(logItem);
                        uploadLogJobList.remove(0);
                        processLogs();
                    }

                    @Override
                    public void onDelegated(LogItem logItem) {
                        // With DELEGATE_SENDING, postLog calls onDelegated synchronously, so the
                        // batch recurses through postNextLog: three items give three nested calls
                        // and then onSuccess, all before postLogs returns.
                        uploadLogJobList.remove(0);
                        processLogs();
                    }

                    private void processLogs() {
                        if (uploadLogJobList.size() > 0) {
                            postNextLog();
                        } else if (uploadLogJobList.size() == 0) {
                            Log.i(TAG, "All logs sent!");
                            postLogsListener.onSuccess();
                            // The flag is cleared after onSuccess, so a postLogs call made from
                            // inside onSuccess still sees the batch as running.
                            postingInProgress = false;
                        }
                    }

                    @Override
                    public void onError(LogItem logItem, Error error) {
                        // No network ends the whole batch: the remaining items are dropped unsent
                        // and a single batch error is reported instead of one per item.
                        if(error.getMessage().equals(ERROR_NO_NETWORK_CONNECTION)) {
                            uploadLogJobList.clear();
                            postLogsListener.onError(new Error(ERROR_NO_NETWORK_CONNECTION));
                            postingInProgress = false;
                        } else {
                            // Any other failure skips only this item and the batch continues with
                            // the next one.
                            uploadLogJobList.remove(0);
                            postLogsListener.onProblematicLog(logItem, error);
                            processLogs();
                        }
                    }
                }));
            }

            postNextLog();
        } else {
            postLogsListener.onError(new Error(ERROR_NO_LOGS));
            postingInProgress = false;
        }
    }

    /**
     * Sends the head without removing it; the head's listener removes it when done.
     */
    private void postNextLog() {
        if(uploadLogJobList.size() > 0) {
            Pair<LogItem, PostLogListener> nextJob = uploadLogJobList.get(0);
            postLog(nextJob.first, nextJob.second);
        }
    }

    void postLog(final LogItem log, final PostLogListener postLogListener) {
        // When sending is delegated, the log is handed on before any request is built.
        if(LogsManager.DELEGATE_SENDING) {
            postLogListener.onDelegated(log);
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Callbacks are re-posted to the main looper, so the job list is changed on the
                // main thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postLogListener.onSuccess(log);
                    }
                });
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        error.printStackTrace();

                        Error postManError;
                        // Cases are checked in order: unreachable network, then no HTTP reply at
                        // all, then an HTTP status. Example: a 400 reply gives ERROR_BAD_RESPONSE
                        // with cause text starting "Error code: 400. ".
                        if(error.getCause() != null
                                && "Network is unreachable".equals(error.getCause().getMessage())) {
                            postManError = new Error(ERROR_NO_NETWORK_CONNECTION);
                            postLogListener.onError(log, postManError);
                        } else if(error.networkResponse == null) {
                            String cause = error.getCause() != null ? error.getCause().getMessage() : "Network response is null";
                            postManError = new Error(ERROR_NO_RESPONSE, new Throwable(cause));
                            postLogListener.onError(log, postManError);
                        } else {
                            postManError = new Error(ERROR_BAD_RESPONSE, new Throwable("Error code: " +
                                    error.networkResponse.statusCode + ". " + error.getMessage()));
                            postLogListener.onError(log, postManError);
                        }
                    }
                });
            }
        };

        JSONObject contentJSON;
        try {
            // The content string must parse as a JSON object. It is sent unchanged as the POST
            // body; content that does not parse is reported as a bad request for this log.
            contentJSON = new JSONObject(log.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
            postLogListener.onError(log, new Error(ERROR_BAD_RESPONSE, e));
            return;
        }

        // Each item goes to its own URL; success needs the reply body to parse as a JSON object,
        // and every other outcome arrives in errorListener.
        JsonObjectRequest logPostRequest = new JsonObjectRequest(Request.Method.POST,
                log.getUrl(), contentJSON, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };
        logPostRequest.setShouldCache(true);

        getPostQueue().add(logPostRequest);
    }

    /**
     * One queue per Postman, created on the first send; LogsService keeps a single Postman, while
     * LogsManager.post creates a new one per call.
     */
    private RequestQueue getPostQueue() {
        if(postQueue == null) {
            postQueue = Volley.newRequestQueue(context);
        }

        return postQueue;
    }

    /**
     * Per-item callbacks; one of them is called for each postLog.
     */
    interface PostLogListener {
        void onSuccess(LogItem logItem);
        void onDelegated(LogItem logItem);
        void onError(LogItem logItem, Error error);
    }

    /**
     * Batch callbacks: onLogPosted and onProblematicLog per item, then either onSuccess after the
     * last item or onError when the batch fails or never starts.
     */
    interface PostLogsListener {
        void onSuccess();
        void onError(Error error);
        void onLogPosted(LogItem logItem);
        void onProblematicLog(LogItem logItem, Error error);
    }
}
