/*
 * Holds the URL, reply Handler, optional header table and priority for one network call. All
 * fields can change through setters, and nothing here sends the call.
 */
package com.fenrerex.mobilesdk.networking;

import android.os.Handler;

import java.util.Hashtable;

public class Request {
    public static final int POST = 0;
    public static final int GET = 1;

    private String _url;
    private Handler _handler;
    /**
     * Stays null until set_httpHeaders is called, because the constructor never creates it.
     */
    private Hashtable<String, String> _httpHeaders;
    private PRIORITY _priority;

    public enum PRIORITY { HIGH_PRIORITY, LOW_PRIORITY};

    public Request(String url, Handler networkCallback) {
        _url = url;
        _handler = networkCallback;
        // Each new request starts at LOW_PRIORITY until set_priority changes it.
        _priority = PRIORITY.LOW_PRIORITY;
    }

    public Hashtable<String, String> get_httpHeaders() {

        return _httpHeaders;
    }

    public Handler get_handler() {
        return _handler;
    }

    public PRIORITY get_priority() {
        return _priority;
    }

    public String get_url() {
        return _url;
    }

    /**
     * Keeps the caller's table itself, so later edits to it show through get_httpHeaders.
     */
    public void set_httpHeaders(Hashtable<String, String> httpHeaders) {
        this._httpHeaders = httpHeaders;
    }

    public void set_networkCallback(Handler handler) {
        _handler = handler;
    }

    public void set_priority(PRIORITY priority) {
        _priority = priority;
    }

    public void set_url(String _url) {
        this._url = _url;
    }
}
