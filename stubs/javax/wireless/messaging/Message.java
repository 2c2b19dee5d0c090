/*
 * No setAddress, getTimestamp.
 */
package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's Message, with only what SmsSender uses.
 */
public interface Message {

    String getAddress();
}
