/*
 * Finds @...@ references in a message and swaps each one for the value a ValueReferenceResolver
 * returns. A reference that fails to resolve stays as written.
 */
package com.brineren.confluence.workflow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WorkflowRenderer {
  private static final Logger log = Logger.getLogger(WorkflowRenderer.class);

  static final String REGEXP = "(\\A|[^@]*[^\\p{Alpha}])(@[\\p{L}\\p{Digit}_>-]+[\\p{L}\\p{Digit} _:\"\\[\\]\\\\,.>-]*@)";
  private static Pattern pattern = Pattern.compile(REGEXP);

  public WorkflowRenderer() {
    super();
  }

  public String render(String message, ValueReferenceResolver valueReferenceResolver)
          throws WorkflowException {
    // Replace right double quotation marks with plain ones before matching
    Matcher matcher = pattern.matcher(message.replace('\u201d', '"'));
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      // An empty replacement followed by literal appends keeps any $ or \ in the text or the value
      // from being read as replacement syntax.
      matcher.appendReplacement(sb, "");
      sb.append(matcher.group(1)); // text preceding the reference
      String reference = matcher.group(2);
      String resolvedValue;
      try {
        resolvedValue = valueReferenceResolver.getValue(reference);
      } catch (WorkflowException e) {
        log.error(e.getMessage());
        // keep old unresolved reference in the string
        resolvedValue = reference;
      }
      sb.append(resolvedValue);
    }
    matcher.appendTail(sb);
    return sb.toString();
  }
}
