/*
 * Sends one SMS through the Wireless Messaging API to a digits-only number, with +86 prepended. It
 * returns a byte status: -99 when the number is rejected, -98 when opening, building or sending
 * throws, and -100 otherwise. Mode 1 sends a binary message; mode 0 and any other value send text.
 * The method is synchronized, so concurrent sends run one at a time.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    public static synchronized byte sendSms(String target, String content, byte mode) {
        // A target with any non-digit, including a leading +, is rejected before a connection is
        // opened.
        if (!isNumeric(target)) {
            return -99;
        } else {
            MessageConnection conn = null;
            int result = -100;
            TextMessage textMessage = null;
            String typeKey = null;

            switch (mode) {
                case 0:
                    typeKey = MessageConnection.TEXT_MESSAGE;
                    break;
                case 1:
                    typeKey = MessageConnection.BINARY_MESSAGE;
                    break;
                default:
                    typeKey = MessageConnection.TEXT_MESSAGE;
                    break;
            }
            try {
                String address = "sms://" + "+86" + target;
                conn = (MessageConnection) Connector.open(address);
                Message message = conn.newMessage(typeKey);
                // Mode 1 carries the content's UTF-8 bytes in a binary message.
                if (mode == 1) {
                    ((BinaryMessage) message).setPayloadData(content.getBytes("UTF-8"));
                } else {
                    textMessage = (TextMessage) message;
                    textMessage.setPayloadText(content);
                }
                conn.send(message);

                // Closed here on success, and in the catch block when any step fails.
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = -98;
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception closing) {
                }
            }
            return (byte) result;
        }
    }

    private static boolean isNumeric(String str) {
        char[] chars = str.toCharArray();
        // An empty string counts as non-numeric; Character.isDigit decides each character.
        if (chars.length == 0) {
            return false;
        } else {
            for (int i = 0; i < chars.length; ++i) {
                if (!Character.isDigit(chars[i])) {
                    return false;
                }
            }
            return true;
        }
    }
}
