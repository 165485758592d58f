/*
 * Serializable upload payload that wraps one BytesResource for form encoding.
 */
package cn.alledor.sdk.archive.domain;

import cn.alledor.sdk.archive.model.BytesResource;
import cn.alledor.sdk.archive.model.FlatEntity;

import java.io.Serializable;

public record Put(BytesResource file) implements Serializable, FlatEntity {
}
