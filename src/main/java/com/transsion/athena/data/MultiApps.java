/*
 * Keeps appId prefixes in a synchronized set, so registration and lookup may run on different
 * threads.
 */
package com.transsion.athena.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The apps registered with the SDK, known by the first four digits of their appIds. */
public class MultiApps {
    private static final Set<String> prefixes = Collections.synchronizedSet(new HashSet<String>());

    public static void addAppId(int appId) {
        // Takes the first four characters of the decimal form, so 1026 and 10261 both give "1026".
        // An appId under four characters, such as 999, makes substring throw
        // StringIndexOutOfBoundsException.
        prefixes.add(String.valueOf(appId).substring(0, 4));
    }

    public static boolean isSupport(String appIdPrefix) {
        return prefixes.contains(appIdPrefix);
    }
}
