/*
 * Copies decorator templates from a plugin's resources into persistent decorators stored for one
 * space, or deletes those stored decorators. After Spring sets the properties, afterPropertiesSet
 * autowires the remaining collaborators and runs overrideDecorators. That method passes each map
 * entry to overrideDecorator, which loads the plugin resource, saves its text as the decorator
 * body and evicts the decorator path from the Velocity caches.
 */
package com.brineren.confluence.templateoverride;

import com.atlassian.confluence.core.PersistentDecorator;
import com.atlassian.confluence.themes.persistence.PersistentDecoratorDao;
import com.atlassian.confluence.util.ConfluenceVelocityResourceCache;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.util.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class TemplateOverride
	implements InitializingBean
{
	private static final Logger log = Logger.getLogger(TemplateOverride.class);

	private PersistentDecoratorDao persistentDecoratorDao;
	private PluginAccessor pluginAccessor;
	private String pluginKey, spaceKey;
	/**
	 * Maps a decorator path to a plugin resource path; a blank value asks for the stored decorator
	 * at that path to be removed.
	 */
	private Map overrides;

	private void overrideDecorator(String decoratorPath, String pluginDecoratorPath) throws Exception
	{
		StringBuffer body = new StringBuffer();
		// The plugin is looked up before the value is checked, so a missing plugin stops removals
		// as well as overrides.
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		if(plugin == null)
			throw new Exception("could not retrieve plugin");
		PersistentDecorator decorator = persistentDecoratorDao.get(spaceKey, decoratorPath);

		if(TextUtils.stringSet(pluginDecoratorPath))
		{
			log.warn("overriding " + decoratorPath + " with " + pluginDecoratorPath);
			BufferedReader br = new BufferedReader(new InputStreamReader(plugin.getResourceAsStream(pluginDecoratorPath)));
			String line, cr = "";
			try
			{
				while( (line = br.readLine()) != null)
				{
					// The separator goes before each line after the first, so lines are joined
					// with "\n" and no newline trails the body; for a resource of lines "a", "b"
					// the body is "a\nb".
					body.append(cr).append(line);
					cr = "\n";
				}
			}
			finally
			{
				br.close();
			}

			// With no stored decorator for this space and path, a new one is created so
			// saveOrUpdate inserts rather than updates.
			if(decorator == null)
			{
				decorator = new PersistentDecorator();
				decorator.setSpaceKey(spaceKey);
				decorator.setName(decoratorPath);
			}
			decorator.setBody(body.toString());
			persistentDecoratorDao.saveOrUpdate(decorator);
			// Evicting the path makes the next render pick up the new body instead of a cached
			// template.
			ConfluenceVelocityResourceCache.removeFromCaches(decoratorPath);
		}
		else if(decorator != null)
		{
			log.warn("removing overriden decorator " + decoratorPath);
			persistentDecoratorDao.remove(decorator);
		}
	}

	public void overrideDecorators()
	{
		for(Iterator i = overrides.entrySet().iterator() ; i.hasNext() ; )
		{
			Map.Entry entry = (Map.Entry)i.next();
			try
			{
				// A failure on one entry is logged and the loop moves on to the remaining entries.
				overrideDecorator((String)entry.getKey(), (String)entry.getValue());
			}
			catch (Exception e)
			{
				log.error("error overriding decorator " + entry.getKey() + " with the plugin's " + entry.getValue(), e);
			}
		}
	}
	public void setOverrides(Map overrides)
	{
		this.overrides = overrides;
	}
	public void afterPropertiesSet() throws Exception
	{
		// Autowiring here fills the collaborators that the bean definition did not set, before any
		// decorator is touched.
		ContainerManager.autowireComponent(this);
		overrideDecorators();
	}
	public void setSpaceKey(String spaceKey)
	{
		this.spaceKey = spaceKey;
	}
	public void setPluginKey(String pluginKey)
	{
		this.pluginKey = pluginKey;
	}
	public void setPluginAccessor(PluginAccessor pluginAccessor)
	{
		this.pluginAccessor = pluginAccessor;
	}
	public void setPersistentDecoratorDao(PersistentDecoratorDao persistentDecoratorDao)
	{
		this.persistentDecoratorDao = persistentDecoratorDao;
	}
}
