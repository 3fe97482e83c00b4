// Stand-in for Facebook SDK 3: the answer to a Request.
package com.facebook;

/**
 * Carries only its request.
 */
public class Response {
    private final Request request;

    Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
