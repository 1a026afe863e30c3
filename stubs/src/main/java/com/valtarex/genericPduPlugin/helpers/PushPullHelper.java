// Stand-in for the plug-in framework's parser of push/pull entity strings.
package com.valtarex.genericPduPlugin.helpers;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PushPullHelper {

    private PushPullHelper() {
    }

    /** Splits a nested entity string into its parts: "a[b]" gives [a, b], "a[b[c]]" gives [a, b, c]. */
    public static ArrayList<String> parseEntityString(String entity) {
        ArrayList<String> tokens = new ArrayList<String>();
        if (entity == null) {
            return tokens;
        }
        StringTokenizer st = new StringTokenizer(entity, "[]");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
