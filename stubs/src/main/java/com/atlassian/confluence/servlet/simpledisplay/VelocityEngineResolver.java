// Stand-in for the host type com.atlassian.confluence.servlet.simpledisplay.VelocityEngineResolver: the Velocity
// engine that fills the ${...} placeholders of a converted path.
package com.atlassian.confluence.servlet.simpledisplay;

import org.apache.velocity.app.VelocityEngine;

public interface VelocityEngineResolver {
    VelocityEngine getVelocityEngine();
}
