// Stand-in for the host type com.atlassian.querylang.exceptions.InvalidDynamicFieldQueryException: a CQL query
// names a field that is not known.
package com.atlassian.querylang.exceptions;

public class InvalidDynamicFieldQueryException extends RuntimeException {
}
