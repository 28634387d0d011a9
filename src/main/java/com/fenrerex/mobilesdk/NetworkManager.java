/*
 * Sends engagement requests to the FenreRex ad server on a small pool of background threads and
 * reports each outcome to the caller's Handler. One shared instance holds a high-priority and a
 * low-priority queue, both guarded by the `_lock` monitor, which the download threads also wait
 * on. `addEngagementRequest` builds a JSON POST to the production or QA server, queues it and
 * wakes the threads. Each thread takes the next request, high priority first, runs it with a fresh
 * HTTP client, and posts a Bundle holding parsed engagements or error bytes. `stop` and
 * `stopCurrentDownloads` clear the queues and flag every thread to exit, and `start` builds a new
 * pool.
 */
package com.fenrerex.mobilesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenrerex.mobilesdk.networking.GetRequest;
import com.fenrerex.mobilesdk.networking.PostRequest;
import com.fenrerex.mobilesdk.networking.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal class to manage all communications to the FenreRex backend.
 */
public class NetworkManager {
    /**
     * Cap on each queue's length; once a queue holds 1024 requests, new ones are dropped with a
     * console message and their handler never gets a reply.
     */
    private final int MAX_NUM_REQUESTS = 1024;
    private final int NUM_OF_THREADS = 5;    
    private LinkedList<Request> _HPQueue;
    private LinkedList<Request> _LPQueue;
    /**
     * The one monitor for both queues, and the object idle threads wait on until a request is
     * added or the manager stops.
     */
    private Object _lock;
    private DownloadThread[] _threadPool; 
    /**
     * Created on the first `getInstance` call; creating it also starts the download threads.
     */
    private static NetworkManager _networkManager = null;

    /**
     * getInstance
     * 
     * @return NetworkManager the instance of NetworkManager
     */
    protected static NetworkManager getInstance() {
        if (_networkManager == null) {
            _networkManager = new NetworkManager();
        }
        return _networkManager;
    }

    private NetworkManager() {
        _HPQueue = new LinkedList<Request>();
        _LPQueue = new LinkedList<Request>();
        _lock = new Object();
        // The threads start right away and block on `_lock` until the first request arrives.
        _threadPool = new DownloadThread[NUM_OF_THREADS];
        for (int i = 0; i < _threadPool.length; i++) {
            _threadPool[i] = new DownloadThread();
            _threadPool[i].execute();
        }
    }

    /**
     * Removes all pending requests from both queues.
     * 
     */
    public void cancelAllRequests() {
        // Only queued requests are removed; a request a thread has already taken still runs.
        synchronized (_lock) {
            _HPQueue.clear();
            _LPQueue.clear();
        }
    }

    /**
     * getNumOfRequests
     * 
     * @param priority
     *            PRIORITY OF the fetch request
     * @return number of pending requests within the manager.
     */
    public int getNumOfRequests(Request.PRIORITY priority) {
        int numberOfRequests = 0;
        // A priority that matches neither case leaves the count at 0.
        switch (priority) {
            case HIGH_PRIORITY:
                synchronized (_lock) {
                    numberOfRequests = _HPQueue.size();
                }
                break;

            case LOW_PRIORITY:
                synchronized (_lock) {
                    numberOfRequests = _LPQueue.size();
                }
                break;
        }

        return numberOfRequests;
    }

    /**
     * stop the network manager
     * 
     */
    public void stop() {
        // Threads finish the request they hold, still delivering its result, and leave the loop at
        // the next `isRun` check.
        cancelAllRequests();
        for (int i = 0; i < _threadPool.length; i++) {
            _threadPool[i].terminate();
        }
        synchronized (_lock) {
            // Without this wake-up, threads blocked in `_lock.wait()` would never see `isRun` turn
            // false.
            _lock.notifyAll();
        }
    }

    /**
     * Stops the download threads without delivering results of running downloads.
     */
    public void stopCurrentDownloads() {
    	cancelAllRequests();
        for (int i = 0; i < _threadPool.length; i++) {
            // Clearing `isCallCallback` makes a thread drop the response of the HTTP call it is
            // running instead of posting it.
            _threadPool[i].terminateWithoutCallback();
        }
        synchronized (_lock) {
            _lock.notifyAll();
        }
    }

    /**
     * start the network manager
     * 
     */
    public void start() {
        // The old thread objects are dropped from the array; any that are still running keep
        // taking requests from the same queues.
        _threadPool = new DownloadThread[NUM_OF_THREADS];
        for (int i = 0; i < _threadPool.length; i++) {
            _threadPool[i] = new DownloadThread();
            _threadPool[i].execute();
        }
    }

    public void addEngagementRequest(String postBody, Handler handler, Request.PRIORITY priority) {
        // A null body is ignored, and no message reaches the handler.
        if (postBody == null)
            return;
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(postBody);
        } catch (Exception e) {
            // A failure to build the entity is reported as result code -1, with the exception
            // message as the error bytes.
            sendError(handler, -1, e.getMessage() != null ? e.getMessage().getBytes() : null);
            return;
        }

        stringEntity.setContentType("application/json");
        String server;
        
        if (FenreRexConfig.useTestServer()) {
        	// The server URL can be overridden through a system property; otherwise the default
        	// shown is used.
        	server = System.getProperty("fenrerex.qa.server", "https://qa.adserver.example/v1");
        }
        else {
        	server = System.getProperty("fenrerex.server", "https://adserver.example/v1");
        }     

        PostRequest request = new PostRequest(server, stringEntity, handler);
        switch (priority) {
            case HIGH_PRIORITY:
                synchronized (_lock) {
                    // If the queue is full the request is dropped.
                    if (_HPQueue.size() >= MAX_NUM_REQUESTS) {
                        System.out.println("Too many requests are added to the network manager queue.");
                    } else {
                        _HPQueue.add(request);
                    }
                }
                break;

            case LOW_PRIORITY:
                synchronized (_lock) {
                    if (_LPQueue.size() >= MAX_NUM_REQUESTS) {
                        System.out.println("Too many requests are added to the network manager queue.");
                    } else {
                        _LPQueue.add(request);
                    }
                }
                break;
        }

        synchronized (_lock) {
            // Wakes every waiting thread; those that find both queues empty go back to waiting.
            _lock.notifyAll();
        }
    }
    
    private void sendResult(Handler handler, int resultCode, Object result) {
        // send success
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", resultCode);
        // Only an ArrayList is stored. When parsing returned null, the bundle holds just the 200
        // or 201 code and no "result", which `Trigger` treats as a failure.
        if (result instanceof ArrayList) {
        	bundle.putSerializable("result", (ArrayList<Engagement>)result);
        }
        
        Message message = new Message();
        message.setData(bundle);
        // The message is handled on the thread of the Handler's Looper, not on this download
        // thread.
        handler.sendMessage(message);
    }

    private void sendError(Handler handler, int resultCode, byte[] error) {
        // send error
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", resultCode);
        // The error bytes may be null, for example when the exception had no message.
        bundle.putByteArray("error", error);

        Message message = new Message();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Buffer size in bytes, used both for stream buffering and for each read in `copy`.
     */
    private static final int IOBUFFER_SIZE = 10240;

    private class DownloadThread extends Thread {
        /**
         * Set by `execute` and cleared by the terminate methods from another thread; the run loop
         * checks `isRun` at the top of each pass.
         */
        boolean isRun;
        boolean isCallCallback;

        private void copy (InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[IOBUFFER_SIZE];
            int read;
            // `read` returns -1 at end of stream; each pass writes only the bytes actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        public void execute() {
            isRun = true;
            isCallCallback = true;
            // `Thread.start` runs `run()` on the new thread.
            start();
        }

        public void run() {
            // These locals live outside the loop, so they keep their values from one pass to the
            // next.
            Request beProcessedRequest = null;
            HttpUriRequest httpRequest = null;
            HttpClient httpclient = null;
            while (isRun) {

                // update beProcessed
                synchronized (_lock) {
                    // The low-priority queue is served only when the high-priority queue is empty.
                    if (_HPQueue.size() > 0) {
                        beProcessedRequest = _HPQueue.removeFirst();
                    } else if (_LPQueue.size() > 0) {
                        beProcessedRequest = _LPQueue.removeFirst();
                    } else {
                        try {
                            // `wait` releases `_lock`. After waking, `continue` goes back to check
                            // `isRun` and the queues again.
                            _lock.wait();
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // get the http request
                if (beProcessedRequest == null) {
                    continue;
                }

                // A GetRequest becomes an HttpGet and a PostRequest becomes an HttpPost carrying
                // its entity.
                if (beProcessedRequest instanceof GetRequest) {
                    httpRequest = new HttpGet(beProcessedRequest.get_url());

                } else if (beProcessedRequest instanceof PostRequest) {

                    httpRequest = new HttpPost(beProcessedRequest.get_url());

                    ((HttpPost)httpRequest).setEntity(((PostRequest)beProcessedRequest).get_HttpEntity());
                }

                if (httpRequest == null) {
                    continue;
                }

                // set headers
                Hashtable<String, String> headers = beProcessedRequest.get_httpHeaders();
                // Headers are copied one by one from the request's Hashtable.
                if (headers != null) {
                    Enumeration<String> curKeys = headers.keys();
                    while (curKeys.hasMoreElements()) {
                        String curKey = curKeys.nextElement();
                        httpRequest.setHeader(curKey, headers.get(curKey));
                    }
                }

                // make the request
                try {
                    byte[] feedBytes = null;

                    // A fresh client is made per request, and its connection manager is shut down
                    // after the exchange, whether it completed or failed.
                    httpclient = new DefaultHttpClient();
                    // Blocks this worker thread until the server responds.
                    HttpResponse httpResponse = httpclient.execute(httpRequest);

                    HttpEntity entity = httpResponse.getEntity();

                    // The whole body is read into memory before the status code is checked.
                    if (entity != null) {

                        InputStream in = new BufferedInputStream(entity.getContent(), IOBUFFER_SIZE);
                        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                        BufferedOutputStream out = new BufferedOutputStream(dataStream, IOBUFFER_SIZE);
                        copy(in, out);
                        out.flush();
                        feedBytes = dataStream.toByteArray();
                        in.close();
                        out.close();
                    }

                    int resultCode = httpResponse.getStatusLine().getStatusCode();
                    
                    // With callbacks off, the response is read and then discarded.
                    if (isCallCallback) {
                        // Both 200 and 201 count as success; any other status sends the raw body
                        // as the error.
                        if (resultCode == HttpStatus.SC_OK || resultCode == HttpStatus.SC_CREATED) {
                            ArrayList<Engagement> results = parseEngagementResults(feedBytes);
                            sendResult(beProcessedRequest.get_handler(), resultCode, results);
                        } else {
                            sendError(beProcessedRequest.get_handler(), resultCode, feedBytes);
                        }
                    }
                }

                catch (Exception e) {
                    e.printStackTrace();
                    // Any failure from the client, the stream reading or the handler is reported
                    // as code -1.
                    sendError(beProcessedRequest.get_handler(), -1, e.getMessage() != null ? e.getMessage().getBytes() : null);
                }
                finally {
                    // Shuts down the connection manager of this pass's client, whether the request
                    // succeeded or failed.
                    if (httpclient != null) httpclient.getConnectionManager().shutdown();
                }
            }

        }

        public void terminate() {
            // The loop ends after the current pass; an idle thread also needs a `notifyAll` to
            // reach the check.
            isRun = false;
        }

        public void terminateWithoutCallback() {
            isRun = false;
            isCallCallback = false;
        }
    }

    /**
     * Decodes the body with the platform default charset and expects a top-level JSON array. Any
     * exception, including a null body or a non-array document, returns null. For example,
     * `[{"id":5}]` gives one Engagement with id 5, with missing int fields set to 0 and missing
     * strings set to "".
     */
    private ArrayList<Engagement> parseEngagementResults(byte[] resultBytes) {
        // Array holding results of parsing
        ArrayList<Engagement> results = new ArrayList<Engagement>();

        try {
            // get JSON string and convert it to an array of JSON objects
            String engagementsJSONData   = new String(resultBytes);
            JSONArray engagementsJSONArray = new JSONArray(engagementsJSONData);
            
            // for each engagement...
            for (int i = 0; i < engagementsJSONArray.length(); i++) {
                // ...get the engagement JSON object, parse it into an
                // engagement object and add it to the engagement array
                JSONObject engagementJSONObj = engagementsJSONArray.getJSONObject(i);
                // Each field is read by name with `optInt` or `optString`, so a missing or
                // mistyped field takes its default instead of failing the whole parse.
                Engagement engagement = new Engagement(engagementJSONObj.optInt("app_id"),
                									   engagementJSONObj.optInt("id"),
                									   engagementJSONObj.optString("base_url"),
                									   engagementJSONObj.optString("image_url"),
                									   engagementJSONObj.optInt("revenue_amount"),
                									   engagementJSONObj.optInt("window_height"),
                									   engagementJSONObj.optInt("window_width"),
                									   engagementJSONObj.optString("window_url"),
                									   engagementJSONObj.optString("display_text"),
                									   engagementJSONObj.optInt("campaign_id"),
                									   engagementJSONObj.optInt("currency_amount"),
                									   engagementJSONObj.optString("name"),
                									   engagementJSONObj.optString("markup"));
                results.add(engagement);
            }
            return results;
        } catch (Exception e) {
            return null;
        }
    }
}
