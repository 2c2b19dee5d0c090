/*
 * No getPayloadData here.
 */
package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's BinaryMessage, with only what SmsSender uses.
 */
public interface BinaryMessage extends Message {

    void setPayloadData(byte[] data);
}
