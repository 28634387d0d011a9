/*
 * Extends Request with an HttpEntity body that is set at construction and can be replaced later.
 */
package com.fenrerex.mobilesdk.networking;

import android.os.Handler;

import org.apache.http.HttpEntity;

public class PostRequest extends Request {

    /**
     * Nothing here checks it, so it may be null.
     */
    private HttpEntity _httpEntity;

    public PostRequest(String url, HttpEntity httpEntity, Handler networkCallback) {
        super(url,networkCallback);
        _httpEntity = httpEntity;
    }

    public HttpEntity get_HttpEntity() {
        return _httpEntity;
    }

    public void set_HttpEntity(HttpEntity httpEntity) {
        this._httpEntity = httpEntity;
    }

}
