// Stand-in for the host library's MAC address formatter.
package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

public class MacAddress {

    /** Six raw bytes as "00:1A:2B:3C:4D:5E" (upper case, colon separated). */
    public static String getString(byte[] address) throws ExceptionInvalidArgument {
        if (address == null || address.length != 6) {
            throw new ExceptionInvalidArgument("a MAC address has 6 bytes, got "
                    + (address == null ? "none" : String.valueOf(address.length)));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", address[i] & 0xFF));
        }
        return sb.toString();
    }
}
