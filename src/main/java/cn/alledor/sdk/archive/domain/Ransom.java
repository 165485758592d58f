package cn.alledor.sdk.archive.domain;

import java.io.Serializable;

/**
 * Ransom 表示一条预签名链接
 */
public record Ransom(String endpoint, String ransom, String uri) implements Serializable {
}
