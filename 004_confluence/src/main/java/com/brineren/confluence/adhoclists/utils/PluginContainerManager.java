/*
 * Offers static access to a Spring application context through the most recently constructed
 * instance. The static methods fail until one has been created.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.spring.container.ContainerManager;

import org.springframework.context.ApplicationContext;

public class PluginContainerManager
{
  private ApplicationContext applicationContext;
  private static PluginContainerManager instance;

  public PluginContainerManager(ApplicationContext applicationContext)
  {
    this.applicationContext = applicationContext;
    instance = this;
  }

  public static <T> T getComponent(String key, Class<T> clazz) {
    return instance.applicationContext.getBean(key, clazz);
  }

  public static void autowireComponent(Object object) {
    // Mode 1 is Spring's autowire-by-name, with dependency checking off. Confluence's
    // ContainerManager then autowires the same object.
    instance.applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(object, 1, false);

    ContainerManager.autowireComponent(object);
  }
}
