/*
 * Mixin interface that flattens the implementing object's readable properties into ordered maps,
 * for example to send as form fields. Every conversion goes through describe. It reads record
 * components in declaration order, or JavaBean getters otherwise, and then appends entries
 * supplied by the caller. The toMap and toMultiValueMap overloads only choose the target map type
 * and copy that result into it.
 */
package cn.alledor.sdk.archive.model;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Supplier;

import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public interface FlatEntity {

    default LinkedHashMap<String, Object> toMap() {
        return toMap(null);
    }

    default LinkedHashMap<String, Object> toMap(Collection<Entry<String, ?>> additionalEntries) {
        return toMap(LinkedHashMap::new, additionalEntries);
    }

    /**
     * The supplier may return a map that already holds entries; putAll overwrites any keys they
     * share.
     */
    default <M extends Map<String, Object>> M toMap(Supplier<M> mapSupplier, Collection<Entry<String, ?>> additionalEntries) {
        M m = mapSupplier.get();
        m.putAll(describe(additionalEntries));
        return m;
    }

    default LinkedMultiValueMap<String, Object> toMultiValueMap() {
        return toMultiValueMap(null);
    }

    default LinkedMultiValueMap<String, Object> toMultiValueMap(Collection<Entry<String, ?>> additionalEntries) {
        return toMultiValueMap(LinkedMultiValueMap::new, additionalEntries);
    }

    /**
     * Each property becomes a single-element list under its key, and a null value is still added
     * as one null element.
     */
    default <M extends MultiValueMap<String, Object>> M toMultiValueMap(Supplier<M> mapSupplier, Collection<Entry<String, ?>> additionalEntries) {
        M m = mapSupplier.get();
        for (Entry<String, Object> ety : describe(additionalEntries).entrySet()) {
            m.add(ety.getKey(), ety.getValue());
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    default Map<String, Object> describe(Collection<Entry<String, ?>> additionalEntries) {
        Map<String, Object> properties = new LinkedHashMap<>();
        try {
            // Records are read through their accessor methods, because those accessors lack the
            // get prefix that bean introspection looks for.
            if (getClass().isRecord()) {
                for (RecordComponent recordComponent : getClass().getRecordComponents()) {
                    properties.put(recordComponent.getName(), recordComponent.getAccessor().invoke(this));
                }
            } else {
                // Stopping the introspection at Object.class keeps getClass out of the map.
                for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(getClass(), Object.class).getPropertyDescriptors()) {
                    Method readMethod = propertyDescriptor.getReadMethod();
                    // Write-only properties have no read method and are skipped.
                    if (readMethod != null) {
                        properties.put(propertyDescriptor.getName(), readMethod.invoke(this));
                    }
                }
            }
            if (!CollectionUtils.isEmpty(additionalEntries)) {
                for (Entry<String, ?> additionalEntry : additionalEntries) {
                    // A re-put key keeps its original position in the LinkedHashMap, so a property
                    // id=1 plus an extra entry id=2 yields id=2 in the first slot.
                    properties.put(additionalEntry.getKey(), additionalEntry.getValue());
                }
            }
            return properties;
        } catch (Throwable t) {
            throw new IllegalArgumentException("无法正确读取%s为表单项: %s".formatted(getClass().getName(), t.getMessage()), t);
        }
    }

}
