// Stand-in for the host type com.atlassian.plugin.event.PluginEventListener: marks a method that receives the plug-in
// system's events (plug-in and module enabled/disabled).
package com.atlassian.plugin.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginEventListener {
}
