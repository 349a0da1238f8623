package com.brineren.confluence.ipc;

import com.brineren.confluence.states.model.PageState;

import java.util.List;

/**
 * The states of a page, as the value of the supplier key "states"; its keys select states by name.
 */
public class StatesLookup {
    final List<PageState> states;

    StatesLookup(List<PageState> states) {
        this.states = states;
    }
}
