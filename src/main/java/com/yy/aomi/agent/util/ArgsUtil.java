/*
 * Turns an agent argument string of semicolon-separated key=value pairs into a map, returning an
 * empty map for null.
 */
package com.yy.aomi.agent.util;

import java.util.HashMap;
import java.util.Map;

public class ArgsUtil {

    public static Map<String, String> parseArgsMap(String args) {
        Map<String, String> map = new HashMap<String, String>();
        if (args != null) {
            String[] argsArray = args.split(";");
            if (argsArray != null) {
                for (String argsEntry : argsArray) {
                    String[] argArray = argsEntry.split("=");
                    // Entries without exactly one '=' are skipped, e.g. "a=1;b;c=2=3" gives {a=1};
                    // a repeated key keeps its last value.
                    if (argArray != null && argArray.length == 2) {
                        map.put(argArray[0], argArray[1]);
                    }
                }
            }
        }
        return map;
    }
}
