// Stand-in for the vendor type net.customware.confluence.reporting.macro.AbstractReportingMacro
// (Reporting app): base of the reporting macros.
package net.customware.confluence.reporting.macro;

import org.randombits.confluence.support.ConfluenceMacro;

public abstract class AbstractReportingMacro extends ConfluenceMacro {
}
