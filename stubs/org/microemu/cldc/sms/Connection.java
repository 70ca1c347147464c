/*
 * Host stand-in, not shipped in the MIDlet jar: MicroEmulator's connector loads
 * org.microemu.cldc.<protocol>.Connection for a URL, and the microemu-jsr-120 jar's version
 * returns null from open(), so every SMS fails. This plain SMS device prints what was sent. It
 * must come before microemu-jsr-120 on the emulator's class path.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * An "sms://" connection that sends text messages by printing them to System.out.
 */
public class Connection implements MessageConnection, ClosedConnection {

    private static final String PREFIX = "sms://";

    /** The part of the URL after "sms://". */
    private String address;

    private boolean closed = false;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = stripPrefix(name);
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, (address == null) ? null : PREFIX + address);
    }

    public Message newMessage(String type, String address) {
        // Binary is rejected, unlike JSR-120.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        Text message = new Text();
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        if (!(message instanceof TextMessage)) {
            return 0;
        }
        String text = ((TextMessage) message).getPayloadText();
        int length = (text == null) ? 0 : text.length();
        // Always 7-bit sizing (161 characters give 2 segments), unlike JSR-120, which also sizes
        // UCS-2 text.
        return (length <= 160) ? 1 : (length + 152) / 153;
    }

    public Message receive() throws IOException {
        // JSR-120 blocks here for an incoming message; this stub always throws.
        throw new IOException("not supported");
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (message == null) {
            throw new NullPointerException("message");
        }
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are supported");
        }
        String to = message.getAddress();
        to = (to == null) ? address : stripPrefix(to);
        String text = ((TextMessage) message).getPayloadText();
        if (message instanceof Text) {
            ((Text) message).timestamp = new Date();
        }
        System.out.println("SMS to " + to + ": " + text);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
        closed = true;
    }

    private static String stripPrefix(String name) {
        if ((name != null) && name.startsWith(PREFIX)) {
            return name.substring(PREFIX.length());
        }
        return name;
    }

    /**
     * A text message: payload, address and the time it was sent.
     */
    static final class Text implements TextMessage {
        String text;
        String address;
        Date timestamp;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }
}
