/*
 * Joins a list of strings, putting a semicolon after each one.
 */
package com.obvador.app.platform.util;

import java.util.List;

public final class StringHelper {
    public static String ConvertListToString(List<String> pListArg){
        String csv = "";
        // For ["a","b"] the result is "a;b;" with a trailing separator; an empty list gives "".
        if(pListArg.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (String s : pListArg) {
                sb.append(s).append(";");
            }
            csv = sb.toString();
        }
        return csv;
    }
}
