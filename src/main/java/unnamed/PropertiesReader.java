package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads key=value lines from bundled resources through one shared static stream, so calls must not
 * run interleaved.
 */
public final class PropertiesReader {

    private static PropertiesReader getInstance() {
        if (instance == null) {
            instance = new PropertiesReader();
        }
        return instance;
    }

    private void openResource(String resourcePath) {
        if (resourcePath != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                }
            } catch (IOException ex) {
            }
            resourceStream = getClass().getResourceAsStream(resourcePath);
        }
    }

    /**
     * Returns the text after the first '=' on the first line whose key ends with key, or null if
     * there is none. Lines containing '#' anywhere are skipped.
     */
    public static String getProperty(String resourcePath, String key) {
        String value = null;
        getInstance().openResource(resourcePath);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int readByte = 0;
        try {
            // A last line with no line end is tested at the end of the stream (read gives -1).
            while ((readByte = resourceStream.read()) != -1 || buffer.size() > 0) {
                if (readByte == '\n' || readByte == '\r' || readByte == -1) {
                    byte[] lineBytes = buffer.toByteArray();
                    String line = new String(lineBytes, "UTF-8");
                    int commentIndex = line.indexOf('#');
                    if (commentIndex == -1) {
                        int equalIndex = line.indexOf('=');
                        if (equalIndex != -1) {
                            String lineKey = line.substring(0, equalIndex);
                            // This is a suffix match, so asking for "count" also matches "xcount".
                            if (lineKey.endsWith(key)) {
                                value = line.substring(equalIndex + 1);
                                // The stream stays just after the matched line's terminator, which
                                // getPropertyValues relies on.
                                break;
                            }
                        }
                    }
                    buffer.reset();
                } else {
                    buffer.write(readByte);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * Returns the values of the lines after "count", in order, or null when count is 0.
     */
    public static synchronized String[] getPropertyValues(String resourcePath) {
        getInstance().openResource(resourcePath);
        // getProperty reopens the resource and leaves the stream just after the "count" line
        String countText = getProperty(resourcePath, "count");
        // A missing count line gives null, and parseInt then throws.
        int count = Integer.parseInt(countText);
        if (count == 0) {
            return null;
        }
        String[] values = new String[count];
        int valueIndex = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int readByte = 0;
        boolean isFirstLine = false;
        try {
            while ((readByte = resourceStream.read()) != -1 || buffer.size() > 0) {
                if (readByte != -1 && readByte != '\n' && readByte != '\r') {
                    buffer.write(readByte);
                } else {
                    // getProperty stops at '\r', so with CRLF endings the first terminator met
                    // here is the '\n' of the count line, met with an empty buffer. With LF
                    // endings it is the first value's own line end, which is kept.
                    if (!isFirstLine && buffer.size() == 0) {
                        isFirstLine = true;
                    } else {
                        byte[] lineBytes = buffer.toByteArray();
                        // Values are decoded as UTF-8, as in getProperty.
                        String line = new String(lineBytes, "UTF-8");
                        int equalIndex = line.indexOf('=');
                        if (equalIndex != -1) {
                            String value = line.substring(equalIndex + 1);
                            // count must be at least the number of value lines that follow. One
                            // extra line throws ArrayIndexOutOfBoundsException.
                            values[valueIndex++] = value;
                        }
                        buffer.reset();
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return values;
    }

    private static PropertiesReader instance;
    private static InputStream resourceStream;
}
