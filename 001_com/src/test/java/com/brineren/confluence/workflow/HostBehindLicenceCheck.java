package com.brineren.confluence.workflow;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.Host;

/** The base of the workflows plug-in's test classes: one host for the class, started behind the licence check. */
public abstract class HostBehindLicenceCheck {
    protected static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = BehindLicenceCheck.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }
}
