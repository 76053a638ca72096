/*
 * Decodes '+' and percent escapes into text, and encodes a path one segment at a time while
 * keeping its slashes. decode uses UTF-8 and, on any error, returns the input unchanged.
 * encodePath runs URLEncoder on each segment between slashes.
 */
package com.zalletia.belnenex;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLHelper {
    private URLHelper() {
    }

    /**
     * Example: "a%20b" gives "a b". "100%" makes decodeWithCharset throw for the incomplete
     * trailing escape, so "100%" is returned as it is.
     */
    public static String decode(String path) {
        try {
            return decodeWithCharset(path, "utf-8");
        } catch (Exception e) {
            Log.e("belnenex", "decode excpetion utf-8");
            e.printStackTrace();
            return path;
        }
    }

    public static String decodeWithCharset(String s, String charset) throws UnsupportedEncodingException {
        boolean needToChange = false;
        int numChars = s.length();
        // Only the starting capacity; for inputs over 500 chars half the length is reserved, and
        // the buffer grows as needed.
        StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
        int i = 0;

        if (charset.length() == 0) {
            throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
        }
        // Allocated on the first '%' with numChars - i bytes, which is enough because each run
        // writes at most one byte per remaining char. Later runs reuse it with pos reset to 0.
        byte[] bytes = null;
        while (i < numChars) {
            char c = s.charAt(i);
            switch (c) {
                case '+':
                    sb.append(' ');
                    i++;
                    needToChange = true;
                    break;
                case '%':
                    try {
                        if (bytes == null)
                            bytes = new byte[numChars - i];
                        int pos = 0;

                        // A run of consecutive escapes is collected before decoding, so multi-byte
                        // sequences such as "%C3%A9" become a single character.
                        while (((i + 2) < numChars) && (c == '%')) {
                            if (!isHexDigit(s.charAt(i + 1)) || !isHexDigit(s.charAt(i + 2))) {
                                // Not a valid escape: keep the current character as is
                                bytes[pos++] = (byte) c;
                                c = s.charAt(i + 1);
                                i++;
                                continue;
                            }
                            int v = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                            if (v < 0)
                                throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - negative value");
                            // The cast keeps the low 8 bits, so values 0x80 to 0xFF become
                            // negative bytes, which the charset decodes as raw bytes.
                            bytes[pos++] = (byte) v;
                            i += 3;
                            if (i < numChars)
                                c = s.charAt(i);
                        }

                        // A trailing, incomplete byte encoding such as
                        // "%x" will cause an exception to be thrown

                        if ((i < numChars) && (c == '%'))
                            throw new IllegalArgumentException(
                                    "URLDecoder: Incomplete trailing escape (%) pattern");

                        // Malformed sequences for the charset are replaced by the String
                        // constructor rather than thrown.
                        sb.append(new String(bytes, 0, pos, charset));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(
                                "URLDecoder: Illegal hex characters in escape (%) pattern - "
                                        + e.getMessage());
                    }
                    needToChange = true;
                    break;
                default:
                    sb.append(c);
                    i++;
                    break;
            }
        }

        // Returns the original instance when the input has no '+' or '%'.
        return (needToChange ? sb.toString() : s);
    }

    static boolean isHexDigit(char ch) {
        return ((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'F')) || ((ch >= 'a') && (ch <= 'f'));
    }

    public static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty segments, so "a/b/" gives ["a","b",""] and "/" gives
        // ["",""]. A leading '/' produces an empty first segment and stays in the result.
        String[] paths = path.split("/", -1);
        for (String p : paths) {
            try {
                // URLEncoder does form encoding, so "my file/a b" becomes "my+file/a+b", and
                // decode turns each '+' back into a space.
                sb.append(URLEncoder.encode(p, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                return path;
            }
            sb.append("/");
        }
        // A '/' is appended after every segment, so the last one is removed.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
