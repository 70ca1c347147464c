package com.sellalin.ppb.browser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.ResourcePackage;
import unnamed.ParseError;

/**
 * Thread that reads a resource into memory and notifies the listener when finished.
 */
public final class ResourceLoader extends Thread {

    public static Vector queue = new Vector();
    public static Vector history = new Vector();
    public int bytesRead = 0;
    private byte[] data = new byte[0];
    int totalSize = 0;
    private String url;
    private LoadListener listener = null;

    public ResourceLoader(String url, String baseUrl, LoadListener listener2) {

        // assumed size until the real size is known
        totalSize = 80000;

        // if the url doesn't start with http://
        if (!(url.length() > 7 && url.substring(0, 7).equals("http://"))) {

            // if the url doesn't start with http:// then we
            // concatenate the base url in front to make the
            // absolute url

            if (baseUrl != null && baseUrl.length() >= 1) {

                // extract initial base url
                String initUrl = baseUrl;

                // extract http://
                String httpText = "";

                if (baseUrl.charAt(0) != '/') {
                    // remove http://
                    httpText = "http://";
                    initUrl = baseUrl.substring(7);
                }

                String rest = "";

                // find next slash
                int nextSlash = initUrl.indexOf('/');
                if (nextSlash != -1) {
                    rest = initUrl.substring(nextSlash);
                    initUrl = initUrl.substring(0, nextSlash);
                }

                // remove filename at end of rest
                nextSlash = rest.lastIndexOf('/');
                if (nextSlash != -1 && nextSlash != rest.length() - 1) {
                    rest = rest.substring(0, nextSlash + 1);
                }

                // construct url
                if (url.length() > 0 && url.charAt(0) == '/') {
                    // we have absolute url with slash
                    this.url = httpText + initUrl + url;
                } else {
                    // we have relative url
                    this.url = httpText + initUrl + rest + url;
                }

            } else {
                this.url = url;
            }
        } else {
            this.url = url;
        }
        this.listener = listener2;

    } // constructor

    /**
     * Takes the URL as given without resolving it against a base URL.
     */
    public ResourceLoader(String url, String baseUrl, LoadListener listener2,
            String notUsed) {

        // assumed size until the real size is known
        totalSize = 80000;

        if (url.length() > 7 && url.substring(0, 7).equals("http://")) {

        }

        this.url = url;

        this.listener = listener2;

    } // constructor

    public final void start() {
        super.start();
    } // start

    /** run */
    public final void run() {

        // Only URLs beginning with "/" are read here; other URLs are passed to the listener
        // without loading, leaving data empty.
        if (this.url.charAt(0) == '/') {
            // open connection
            try {
                InputStream stream = MainMidlet.openResource(this.url);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                // available() is only an estimate, so totalSize is raised while reading to keep
                // progress below 100%.
                totalSize = stream.available();
                bytesRead = 0;

                byte[] buffer = new byte[512];
                int i = 0;
                while ((i = stream.read(buffer)) > 0) {
                    bout.write(buffer, 0, i);
                    bytesRead += i;

                    if (bytesRead >= totalSize) {
                        // Keeps the estimate 512 bytes ahead of what has been read.
                        totalSize = bytesRead + 512;
                    }

                    // Short pause per chunk lets the UI thread repaint progress.
                    Thread.sleep(10);
                }

                totalSize = bytesRead;
                stream.close();
                data = bout.toByteArray();
                bout.close();
                ResourcePackage ban = new ResourcePackage((byte) 0);
                try {
                    ban.load(data);
                    // After loading the package, data is replaced by its "index.xml" entry.
                    data = ResourcePackage.getFile("index.xml",
                            (byte) 0);
                } catch (ParseError e) {
                    // A parse failure stops the browser and returns without notifying the
                    // listener.
                    BrowserCanvas.stop(false);
                    return;
                }

            } catch (Exception e) {
            }
        }

        if (listener != null) {

            listener.onLoaded(this);

        }

        // Data is released after the callback, so listeners must copy or use getData during
        // onLoaded.
        data = null;
    }

    /**
     * 
     * @return the loaded data
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * 
     * @return the url
     */
    public final String getUrl() {
        return url;
    }

    /**
     * 
     * @return the loading progress in percent
     */
    public final int getProgress() {
        // 0 while the size is unknown or when the resource is empty.
        return (totalSize > 0) ? (bytesRead * 100) / totalSize : 0;
    }

}
