// Stand-in for the host type com.atlassian.confluence.renderer.radeox.macros.MacroUtils: the default Velocity context for macros.
package com.atlassian.confluence.renderer.radeox.macros;

import standin.Velocity;

import java.util.Map;

public class MacroUtils {
    public static Map<String, Object> defaultVelocityContext() { return Velocity.defaultContext(); }
}
