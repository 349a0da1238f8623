/*
 * Persists each space's named remote publishing configurations as one XML string in Bandana, under
 * a fixed key in that space's context. Every change reads the whole list, edits it in memory and
 * writes the whole list back through save, so names act as unique keys. The single XStream
 * instance is set up in the constructor and shared by reads and writes.
 */
package com.brineren.confluence.remotepublishing.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.remotepublishing.credentials.converter.CredentialsConverter;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Keeps the configurations of a space in the space's Bandana context, as XStream XML with the
 * credentials written by CredentialsConverter.
 */
@Component("remotePublishingConfigurationManager")
public class DefaultRemotePublishingConfigurationManager implements RemotePublishingConfigurationManager {

    /**
     * Bandana key of the serialized list; lists already stored stay under whatever key was in use
     * when they were written.
     */
    static final String CONFIGURATIONS_KEY = "com.brineren.remotepublishing.configurations";

    private final BandanaManager bandanaManager;
    private final XStream xStream;

    public DefaultRemotePublishingConfigurationManager(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        this.xStream = new XStream();
        // XStream resolves the plugin's classes through the plugin's own class loader.
        this.xStream.setClassLoader(getClass().getClassLoader());
        // Only types under the plugin's package may be read back; XML that names any other class
        // is rejected by XStream's type permissions.
        this.xStream.allowTypesByWildcard(new String[]{"com.brineren.confluence.remotepublishing.**"});
        this.xStream.alias("configuration", RemotePublishingConfiguration.class);
        // Credentials are written and read by CredentialsConverter instead of in XStream's default
        // field-by-field form.
        this.xStream.registerConverter(new CredentialsConverter());
    }

    @Override
    public RemotePublishingConfiguration getSpaceConfiguration(String spaceKey, String name) {
        return getSpaceConfigurations(spaceKey).stream()
                .filter(configuration -> configuration.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<RemotePublishingConfiguration> getSpaceConfigurations(String spaceKey) {
        Object xml = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), CONFIGURATIONS_KEY);
        // With nothing stored yet the result is an empty, mutable list, so putSpaceConfiguration
        // can add to it directly.
        return xml == null ? new ArrayList<>() : (List<RemotePublishingConfiguration>) xStream.fromXML((String) xml);
    }

    @Override
    public void putSpaceConfiguration(String spaceKey, RemotePublishingConfiguration configuration) {
        List<RemotePublishingConfiguration> configurations = getSpaceConfigurations(spaceKey);
        // Dropping every entry with the same name before adding keeps names unique. The replacing
        // configuration goes to the end of the list.
        configurations.removeIf(stored -> stored.getName().equals(configuration.getName()));
        configurations.add(configuration);
        save(spaceKey, configurations);
    }

    @Override
    public void removeSpaceConfiguration(String spaceKey, String name) {
        List<RemotePublishingConfiguration> configurations = getSpaceConfigurations(spaceKey);
        // removeIf reports whether anything matched, so an unknown name causes no write.
        if (configurations.removeIf(stored -> stored.getName().equals(name))) {
            save(spaceKey, configurations);
        }
    }

    private void save(String spaceKey, List<RemotePublishingConfiguration> configurations) {
        // Copying into a plain ArrayList fixes the collection type that XStream records in the
        // XML, whatever List implementation was passed in.
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), CONFIGURATIONS_KEY, xStream.toXML(new ArrayList<>(configurations)));
    }
}
