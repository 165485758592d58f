/*
 * Immutable, serializable error payload whose fields are all boxed and may be null.
 */
package cn.alledor.sdk.archive.model;

import java.io.Serializable;

public record ErrorResponse(String traceId, Integer status, String message, Long duration) implements Serializable {
}
