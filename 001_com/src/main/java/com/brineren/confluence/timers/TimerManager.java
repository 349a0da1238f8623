/*
 * Declares the TimerManager interface, which defines no methods.
 */
package com.brineren.confluence.timers;

public interface TimerManager {

}
