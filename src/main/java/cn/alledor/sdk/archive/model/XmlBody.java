/*
 * Wraps a value for XML output and offers a static XML reader, and both use one shared,
 * preconfigured Jackson XML mapper. Writing uses kebab-case element names, leaves out null fields
 * and indents the output. Reading ignores unknown elements.
 */
package cn.alledor.sdk.archive.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public class XmlBody<T> {

    private final T source;

    public XmlBody(T source) {
        this.source = source;
    }

    /**
     * The mapper is built once and shared by all instances; a configured Jackson mapper can be
     * used from many threads.
     */
    private static final XmlMapper mapper = XmlMapper.builder()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .configure(SerializationFeature.WRAP_ROOT_VALUE, false)
        .propertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE)
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .enable(MapperFeature.USE_STD_BEAN_NAMING)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .build();

    @Override
    public String toString() {
        // Without an explicit name, the root element is the fully qualified class name of the
        // wrapped value, such as pkg.Order.
        return toString(source.getClass().getName());
    }

    public String toString(String root) {
        try {
            // withRootName replaces the root element name that Jackson would otherwise derive from
            // the class.
            return mapper.writerWithDefaultPrettyPrinter().withRootName(root).writeValueAsString(source);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("无法写入" + source.getClass().getName() + "为xml", e);
        }
    }

    public static <T> T read(String body, Class<T> type) {
        try {
            return mapper.readValue(body, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("无法读取xml为" + type.getName(), e);
        }
    }

}
