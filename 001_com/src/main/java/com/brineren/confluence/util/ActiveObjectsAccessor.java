/*
 * Holds an ActiveObjects handle for subclasses that obtain it through getAo. Spring calls
 * setApplicationContext before afterPropertiesSet, so the context is ready when the
 * "activeObjectsManager" bean is looked up and its ActiveObjects is stored. The isInitialized flag
 * is shared by getAo and setInitialized: getAo sets it once the module reports ready, and after
 * that every call skips the waiting.
 */
package com.brineren.confluence.util;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ActiveObjectsAccessor implements InitializingBean, ApplicationContextAware {
    private ApplicationContext applicationContext;
    private ActiveObjects ao;

    private boolean isInitialized = false;

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // If this lookup yields null, ao stays null.
        ActiveObjectsManager activeObjectsManager = applicationContext.getBean("activeObjectsManager", ActiveObjectsManager.class);
        if (activeObjectsManager != null) {
            ao = activeObjectsManager.getActiveObjects();
        }
    }

    /**
     * Waits up to one minute per attempt for ActiveObjects to report it is initialized. Returns
     * null after ten waits have failed with an exception, or at once if the calling thread is
     * interrupted. Once the flag is set, later calls return
     * at once.
     */
    protected ActiveObjects getAo() {
        // Once the flag is true, whether set here or through setInitialized, ao is returned
        // without checking ActiveObjects again.
        if (! isInitialized) {
            int count = 0;
            while (! isInitialized && count < 10) {
                try {
                    ao.moduleMetaData().awaitInitialization(1, TimeUnit.MINUTES);
                    isInitialized = ao.moduleMetaData().isInitialized();

                    if (!isInitialized) {
                        continue;
                    }
                    return ao;
                }
                catch (InterruptedException | ExecutionException | TimeoutException exp) {
                    if (exp instanceof InterruptedException) {
                        // Restoring the interrupt status lets callers further up still see that
                        // the thread was interrupted after getting null.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    // Only ExecutionException and TimeoutException count toward the limit of ten
                    // attempts.
                    count++;
                }
            }
            return null;
        } else {
            return ao;
        }
    }

    /**
     * Passing false makes the next getAo call wait for initialization again.
     */
    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }
}
