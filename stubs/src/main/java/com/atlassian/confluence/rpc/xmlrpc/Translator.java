// Stand-in for the host type com.atlassian.confluence.rpc.xmlrpc.Translator: turns a bean into an XML-RPC
// struct (its readable properties, nulls left out; numbers, booleans, dates, structs and arrays kept, others
// as text).
package com.atlassian.confluence.rpc.xmlrpc;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class Translator {

    private Translator() {
    }

    public static Hashtable makeStruct(Object bean) {
        Hashtable<String, Object> struct = new Hashtable<>();
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                if (property.getReadMethod() == null) {
                    continue;
                }
                Object value = property.getReadMethod().invoke(bean);
                if (value == null) {
                    continue;
                }
                boolean kept = value instanceof Integer || value instanceof Boolean || value instanceof Double
                        || value instanceof Date || value instanceof Hashtable || value instanceof Vector;
                struct.put(property.getName(), kept ? value : value.toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make an XML-RPC struct of " + bean, e);
        }
        return struct;
    }
}
