/*
 * Serialises Credentials objects to XStream XML and rebuilds them, choosing the concrete subclass
 * on the way back. Marshal writes the two shared base fields explicitly, then writes every
 * non-static field declared by the concrete class through its public getter. Each value becomes a
 * child element named after its field. Unmarshal reads the children by name in any order and
 * builds either AppLinkCredentials or UserCredentials with their Lombok builders. Null values are
 * written as empty text, so on the way back a blank space id or password is treated the same as a
 * missing one.
 */
package com.brineren.confluence.remotepublishing.credentials.converter;

import com.atlassian.extras.common.org.springframework.util.StringUtils;
import com.brineren.confluence.remotepublishing.credentials.models.AppLinkCredentials;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsConverter implements Converter {
    private static final Logger log = LoggerFactory.getLogger(CredentialsConverter.class);

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Credentials credentials = (Credentials) source;

        // The base-class fields are written by hand because getDeclaredFields below returns only
        // the fields declared on the concrete subclass, not inherited ones.
        writer.startNode("remoteSpaceKey");
        writer.setValue(credentials.getRemoteSpaceKey());
        writer.endNode();

        writer.startNode("remoteSpaceId");
        // A null id becomes an empty string, which unmarshal turns back into null.
        writer.setValue(Objects.nonNull(credentials.getRemoteSpaceId()) ? String.valueOf(credentials.getRemoteSpaceId()) : "");
        writer.endNode();

        Class<?> credentialsClass = credentials.getClass();
        Field[] fields = credentialsClass.getDeclaredFields();

        for (Field field : fields) {
            // Static fields, such as the key constants in UserCredentials, are skipped, so only
            // instance state is written.
            if (!Modifier.isStatic(field.getModifiers())) {
                String fieldName = field.getName();

                try {
                    // The getter name is built from the field name, e.g. entityLinkKey gives
                    // getEntityLinkKey; Lombok's @Data on the models supplies these getters.
                    Method getter = credentialsClass.getMethod("get" + StringUtils.capitalize(fieldName));
                    Object value = getter.invoke(credentials);

                    // The node is opened only after the getter has succeeded, so a failing field
                    // is skipped without leaving an unclosed element.
                    writer.startNode(fieldName);
                    writer.setValue(value != null ? value.toString() : "");
                    writer.endNode();
                } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException ex) {
                    // A missing or failing getter drops only that field, and marshalling carries
                    // on with the rest.
                    log.error("ERROR - MARSHALING ", ex);
                }
            }
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String url = null;
        String remoteSpaceKey = null;
        Long remoteSpaceId = null;
        String loginUserName = null;
        String password = null;
        String remoteUserName = null;
        String entityLinkName = null;
        String entityLinkKey = null;

        // Children may arrive in any order, since getDeclaredFields gives no fixed order. Unknown
        // names are ignored, and missing ones stay null.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();

            if ("url".equals(nodeName)) {
                url = reader.getValue();
            } else if ("loginUserName".equals(nodeName)) {
                loginUserName = reader.getValue();
            } else if ("password".equals(nodeName)) {
                password = reader.getValue();
            } else if ("remoteSpaceKey".equals(nodeName)) {
                remoteSpaceKey = reader.getValue();
            } else if ("remoteUserName".equals(nodeName)) {
                remoteUserName = reader.getValue();
            } else if ("remoteSpaceId".equals(nodeName)) {
                // Blank text maps to null; non-numeric text makes Long.valueOf throw
                // NumberFormatException.
                remoteSpaceId = org.apache.commons.lang3.StringUtils.isNotBlank(reader.getValue()) ? Long.valueOf(reader.getValue()) : null;
            } else if ("entityLinkName".equals(nodeName)) {
                entityLinkName = reader.getValue();
            } else if ("entityLinkKey".equals(nodeName)) {
                entityLinkKey = reader.getValue();
            }

            reader.moveUp();
        }

        // The credentials type is inferred from whether a password is present.
        Credentials credentials;
        // For example, a UserCredentials whose password was null is written with an empty password
        // node. It therefore comes back as AppLinkCredentials, with its url and user names
        // dropped.
        if (org.apache.commons.lang3.StringUtils.isBlank(password)) {
            credentials = AppLinkCredentials.builder()
                    .remoteSpaceKey(remoteSpaceKey)
                    .remoteSpaceId(remoteSpaceId)
                    .entityLinkKey(entityLinkKey)
                    .entityLinkName(entityLinkName)
                    .build();
        } else {
            credentials = UserCredentials.builder()
                    .url(url)
                    .remoteSpaceKey(remoteSpaceKey)
                    .remoteSpaceId(remoteSpaceId)
                    .loginUserName(loginUserName)
                    .password(password)
                    .remoteUserName(remoteUserName)
                    .build();
        }

        return credentials;
    }

    @Override
    public boolean canConvert(Class type) {
        // Claims the abstract base and every subclass, so both model types share this converter.
        return Credentials.class.isAssignableFrom(type);
    }
}
