package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS service: MicroEmulator resolves "sms://" to this class. A sent
 * message is printed as "SMS to address: text" (a binary one as its UTF-8 text) and nothing else
 * is kept.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name.substring("sms://".length());
        return this;
    }

    /**
     * Any type but binary yields a text message here, whereas WMA throws IllegalArgumentException
     * for an unknown type.
     */
    public Message newMessage(String type) {
        if (type.equals(BINARY_MESSAGE)) {
            return new Binary();
        }
        return new TextMessage() {
            private String text;

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getPayloadText() {
                return text;
            }

            public String getAddress() {
                return address;
            }
        };
    }

    public void send(Message message) throws IOException {
        String text = message instanceof Binary ? new String(((Binary) message).data, "UTF-8")
                : ((TextMessage) message).getPayloadText();
        System.out.println("SMS to " + message.getAddress() + ": " + text);
    }

    private class Binary implements BinaryMessage {
        private byte[] data;

        public void setPayloadData(byte[] payload) {
            data = payload;
        }

        public String getAddress() {
            return address;
        }
    }

    public void close() {
    }
}
