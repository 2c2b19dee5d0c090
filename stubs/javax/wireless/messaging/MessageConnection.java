/*
 * No receive, listener or segment methods.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API's MessageConnection, with only what SmsSender uses.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
