package com.sellalin.ppb.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Settings;

/**
 * HTTP client. Requests are queued and run one at a time, in order, on a worker thread that lives
 * while the queue has work. Each result is handed to the handler of its request.
 */
final class RequestManager implements Runnable {

    /**
     * True while requests are queued or running. The canvas shows a spinner and a Cancel label.
     */
    static volatile boolean busy = false;

    /**
     * Substring to replacement rewrites, applied to the first occurrence of each key in a URL
     * before it is opened.
     */
    Hashtable redirects = new Hashtable();

    /**
     * This vector is also the lock for generation, worker and busy.
     */
    private final Vector queue = new Vector();

    /**
     * Raised by clear(). A request whose number differs when it ends is not delivered.
     */
    private int generation = 0;

    private Thread worker = null;

    RequestManager() {
    }

    /**
     * Queues a request and starts the worker thread when none is running.
     */
    void start(String url, String verb, String contentType, String data, Object request,
            ResponseHandler handler) {
        Request r = new Request();
        r.url = url;
        r.verb = verb;
        r.contentType = contentType;
        r.data = data;
        r.request = request;
        r.handler = handler;
        synchronized (queue) {
            // The request takes the current generation, so a clear() after this point makes it
            // stale.
            r.generation = generation;
            queue.addElement(r);
            busy = true;
            // worker is checked under the same lock that run uses to clear it, so a request queued
            // while the worker is exiting still gets a new thread.
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    /**
     * Drops the queued requests. A request that is still running finishes, but its result is
     * discarded.
     */
    void clear() {
        synchronized (queue) {
            queue.removeAllElements();
            // The request in flight now has an old generation and is discarded when it ends; busy
            // drops at once although the worker may still be running it.
            generation++;
            busy = false;
        }
    }

    /**
     * Worker loop. It ends, clearing busy, when the queue is empty.
     */
    public void run() {
        while (true) {
            Request r;
            synchronized (queue) {
                if (queue.size() == 0) {
                    // Cleared under the lock so the next start sees no thread and starts one.
                    worker = null;
                    busy = false;
                    return;
                }
                r = (Request) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // Runs outside the lock so start and clear are not blocked while the network is slow.
            HttpResponse res = execute(r);
            boolean current;
            synchronized (queue) {
                current = (r.generation == generation);
            }
            // An exception from a handler is printed and does not end the worker, so later
            // requests still run.
            if (current && (r.handler != null)) {
                try {
                    r.handler.accept(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one request and always returns a response: status 0 with the body, or a failure status
     * with errorMessage set.
     */
    private HttpResponse execute(Request r) {
        HttpResponse res = new HttpResponse();
        res.url = r.url;
        res.request = r.request;
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        // Each failure kind maps to its own status, so the catches for the IOException subclasses
        // must stay ahead of the catch for Exception.
        try {
            conn = (HttpConnection) Connector.open(rewrite(r.url));
            // A null verb means GET; others are upper-cased, so "get" is sent as "GET".
            String verb = (r.verb == null) ? "GET" : r.verb.toUpperCase();
            conn.setRequestMethod(verb);
            String ua = Settings.getProperty("preferredUA", true, null);
            if (ua != null) {
                conn.setRequestProperty("User-Agent", ua);
            }
            if ((r.contentType != null) && (r.contentType.length() > 0)) {
                conn.setRequestProperty("Content-Type", r.contentType);
            }
            if (r.data != null) {
                out = conn.openOutputStream();
                out.write(r.data.getBytes("UTF-8"));
                out.flush();
                out.close();
                // Nulled after closing so the finally block does not close it a second time.
                out = null;
            }
            int code = conn.getResponseCode();
            res.code = code;
            // Codes from 400 up give no body; any lower code, including a redirect, is read as
            // success.
            if (code >= 400) {
                res.status = HttpResponse.STATUS_ERROR;
                res.errorMessage = "HTTP " + code + " " + conn.getResponseMessage();
            } else {
                in = conn.openInputStream();
                res.data = readBody(in);
                res.status = HttpResponse.STATUS_OK;
            }
        } catch (ConnectionNotFoundException e) {
            fail(res, HttpResponse.STATUS_NO_CONNECTION, e.toString());
        } catch (InterruptedIOException e) {
            fail(res, HttpResponse.STATUS_TIMEOUT, e.toString());
        } catch (SecurityException e) {
            fail(res, HttpResponse.STATUS_DENIED, e.toString());
        } catch (Exception e) {
            fail(res, HttpResponse.STATUS_ERROR, e.toString());
        } catch (OutOfMemoryError e) {
            // Running out of memory, for example on a large body, becomes a failed response
            // instead of ending the worker thread.
            fail(res, HttpResponse.STATUS_ERROR, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        return res;
    }

    private static void fail(HttpResponse res, int status, String message) {
        res.status = status;
        res.errorMessage = message;
        // A failed response never carries a body.
        res.data = null;
    }

    /**
     * Reads the body to the end of the stream.
     */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bout.write(buffer, 0, n);
        }
        return bout.toByteArray();
    }

    /**
     * Applies each redirect to the first occurrence of its key.
     */
    private String rewrite(String url) {
        Enumeration keys = redirects.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int at = url.indexOf(key);
            if (at != -1) {
                String value = (String) redirects.get(key);
                url = url.substring(0, at) + value + url.substring(at + key.length());
            }
        }
        return url;
    }

    /**
     * One queued request.
     */
    private static final class Request {
        String url;
        String verb;
        String contentType;
        String data;
        Object request;
        ResponseHandler handler;
        int generation;
    }
}
