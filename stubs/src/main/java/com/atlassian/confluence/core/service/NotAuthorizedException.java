// Stand-in for the host type com.atlassian.confluence.core.service.NotAuthorizedException: the user may not do this.
package com.atlassian.confluence.core.service;

public class NotAuthorizedException extends RuntimeException {

}
