/*
 * Implements TimerManager without adding any fields or methods.
 */
package com.brineren.confluence.timers;

public class DefaultTimerManager implements TimerManager {

}
