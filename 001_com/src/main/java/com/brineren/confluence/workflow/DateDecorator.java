/*
 * Declares four ways to turn a Date into display text, from time-and-date to formal date-time.
 */
package com.brineren.confluence.workflow;

import java.util.Date;

public interface DateDecorator {
	
	String decorateTimeDate(Date date);

	String decorateDatePretty(Date date);

	String decorateDateTimePretty(Date date);
	
	String decorateDateTimeFormal(Date date);
	
}
