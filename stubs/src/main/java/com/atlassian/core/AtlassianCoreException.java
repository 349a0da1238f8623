// Stand-in for the host type com.atlassian.core.AtlassianCoreException.
package com.atlassian.core;

public class AtlassianCoreException extends Exception {

}
