/*
 * Builds a Request from only a URL and Handler, adding no state.
 */
package com.fenrerex.mobilesdk.networking;

import android.os.Handler;

public class GetRequest extends Request {
    public GetRequest(String url, Handler networkCallback) {
        super(url,networkCallback);
    }
}
