package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's TextMessage, with only what SmsSender uses.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);

    String getPayloadText();
}
