/*
 * Has no fields; the listener reacts to its type alone.
 */
package com.brineren.confluence.documentActivity.upgrade.events;

public class SpaceUpgradedEvent {
}
