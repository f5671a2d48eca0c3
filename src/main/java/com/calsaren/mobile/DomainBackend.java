package com.calsaren.mobile;

import org.json.JSONObject;

/**
 * What a DomainService reaches outside itself: authorised API requests, answered as
 * {status, body}, and conversions run by the geometry processor.
 */
interface DomainBackend {
    JSONObject request(String method, String path, JSONObject body, int responseLimit)
            throws Exception;

    Object geometry(String conversion, String payload) throws Exception;

    /**
     * Marks a backend whose thumbnail work is settled by its caller (cancelled or dropped with
     * the page), so DomainService.preview may run through it.
     */
    interface SettledPreviews extends DomainBackend {}

    /**
     * A request that did not produce an HTTP reply: code is the domain code (CANCELLED,
     * NOT_SIGNED_IN, NETWORK_ERROR, ...), reason the transport's reason or null, status the HTTP
     * status when one was read, else 0.
     */
    final class Failure extends Exception {
        final String code;
        final String reason;
        final int status;

        Failure(String code, String reason, int status) {
            super(code);
            this.code = code;
            this.reason = reason;
            this.status = status;
        }
    }
}
