/*
 * Recursive tree node for archive links, holding a name, key, folder flag and child entries.
 */
package cn.alledor.sdk.archive.domain;

import java.io.Serializable;
import java.util.Collection;

public record ZipEntry(String name, String key, Boolean folder, Collection<ZipEntry> children) implements Serializable {

}
