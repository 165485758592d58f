/*
 * Describes an uploaded object: its name, key, MIME type, MD5 and size.
 */
package cn.alledor.sdk.archive.domain;

public record ObjectMetadata(String name, String key, String mime, String md5, Long size) {
}
