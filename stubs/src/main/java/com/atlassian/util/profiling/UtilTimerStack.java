// Stand-in for the host type com.atlassian.util.profiling.UtilTimerStack: profiling marks (the host does not profile).
package com.atlassian.util.profiling;

public class UtilTimerStack {
    public static void push(String name) {
    }

    public static void pop(String name) {
    }
}
