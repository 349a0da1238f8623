// Stand-in for the host type com.atlassian.extras.common.org.springframework.util.StringUtils (a shaded copy of
// Spring's StringUtils): hands on to Spring's.
package com.atlassian.extras.common.org.springframework.util;

public abstract class StringUtils {
    public static String capitalize(String str) {
        return org.springframework.util.StringUtils.capitalize(str);
    }
}
