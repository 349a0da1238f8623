// Stand-in for the host type com.atlassian.confluence.servlet.simpledisplay.DefaultVelocityEngineResolver: a plain
// Velocity 1.7 engine.
package com.atlassian.confluence.servlet.simpledisplay;

import org.apache.velocity.app.VelocityEngine;

public class DefaultVelocityEngineResolver implements VelocityEngineResolver {
    private static VelocityEngine engine;

    @Override
    public synchronized VelocityEngine getVelocityEngine() {
        if (engine == null) {
            engine = new VelocityEngine();
            engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            engine.init();
        }
        return engine;
    }
}
