/*
 * Checks whether an ISO-8601 local date-time string lies less than seven days in the past, and
 * returns false for any string that fails to parse.
 */
package com.brineren.confluence.workflow.rules.validation;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsInSevenDaysPeriod implements VerificationRule<String> {
    private final Logger log = LoggerFactory.getLogger(IsInSevenDaysPeriod.class);

    @Override
    public boolean validate(String date) {
        return dateIsInsideSevenDaysInterval(date);
    }

    private boolean dateIsInsideSevenDaysInterval(String dateSeenString) {
        try {
            LocalDateTime savedShownDate = LocalDateTime.parse(dateSeenString);
            final LocalDateTime pageShownAfterSevenDays = savedShownDate.plus(7L, ChronoUnit.DAYS);
            // The result stays true until exactly seven days after the saved time, so a value
            // saved three days ago gives true and one saved seven days ago gives false.
            return LocalDateTime.now().isBefore(pageShownAfterSevenDays);
        } catch (Exception e) {
            log.debug("Cannot parse date {} , {}", dateSeenString, e);
            return false;
        }
    }
}
