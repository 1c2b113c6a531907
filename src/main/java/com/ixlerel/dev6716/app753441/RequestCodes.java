/*
 * Draws from one shared atomic counter, so concurrent callers never get the same code; the first
 * call returns 1001.
 */
package com.ixlerel.dev6716.app753441;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, new on each call so that no pending intent replaces another.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
