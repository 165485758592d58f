/*
 * Serializable flat payload that carries only an object key.
 */
package cn.alledor.sdk.archive.domain;

import cn.alledor.sdk.archive.model.FlatEntity;

import java.io.Serializable;

public record Get(String key) implements Serializable, FlatEntity {
}
