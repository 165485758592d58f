/*
 * Defines the client contract for uploading files to the archive service and for requesting
 * presigned links to stored objects or archive trees. The put overloads wrap their argument step
 * by step, from MultipartFile to BytesResource to Put, and end in the abstract put(Put). The
 * linkify overloads fill in defaults and end in linkify(Pledge). An implementation therefore only
 * needs to supply those two abstract methods.
 */
package cn.alledor.sdk.archive.client;

import cn.alledor.sdk.archive.domain.ObjectMetadata;
import cn.alledor.sdk.archive.domain.Pledge;
import cn.alledor.sdk.archive.domain.Put;
import cn.alledor.sdk.archive.domain.Ransom;
import cn.alledor.sdk.archive.domain.ZipEntry;
import cn.alledor.sdk.archive.model.BytesResource;

import java.time.Duration;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.multipart.MultipartFile;

import static java.lang.Boolean.FALSE;

public interface ArchiveClient {

// ------------------------------------------------------------
// method 'put'
// ------------------------------------------------------------

    default ObjectMetadata put(final @NonNull MultipartFile file) {
        return put(BytesResource.of(file));
    }

    default ObjectMetadata put(final @NonNull BytesResource bytesResource) {
        return put(new Put(bytesResource));
    }

    /**
     * Terminal upload method that every other put overload reaches.
     */
    ObjectMetadata put(final @NonNull Put put);

// ------------------------------------------------------------
// method 'linkify'
// ------------------------------------------------------------

    default Ransom linkify(final @NonNull String key) {
        // The null resolves to the (name, key) overload, since key is a String and not a Duration,
        // so the link gets no name and the default one-minute lifetime.
        return linkify(null, key);
    }

    default Ransom linkify(final @Nullable String key, final @NonNull Duration lifetime) {
        // Passes a null name, so the (name, key, lifetime) overload is chosen and key is still
        // used as the object key.
        return linkify(null, key, lifetime);
    }

    default Ransom linkify(final @Nullable String key, final @NonNull Duration lifetime, final @NonNull Boolean burning) {
        return linkify(null, key, lifetime, burning);
    }

    default Ransom linkify(final @Nullable String key, final @NonNull Duration lifetime, final @NonNull Boolean burning, final @NonNull Boolean hotlink) {
        return linkify(null, key, lifetime, burning, hotlink);
    }

    default Ransom linkify(final @Nullable String name, final @NonNull String key) {
        // The default lifetime is one minute, which Pledge turns into now plus 60000 ms.
        return linkify(name, key, Duration.ofMinutes(1));
    }

    default Ransom linkify(final @Nullable String name, final @NonNull String key, final @NonNull Duration lifetime) {
        // When not given, burning and hotlink are passed as FALSE through the next two overloads.
        return linkify(name, key, lifetime, FALSE);
    }

    default Ransom linkify(final @Nullable String name, final @NonNull String key, final @NonNull Duration lifetime, final @NonNull Boolean burning) {
        return linkify(name, key, lifetime, burning, FALSE);
    }

    default Ransom linkify(final @Nullable String name, final @NonNull String key, final @NonNull Duration lifetime, final @NonNull Boolean burning, final @NonNull Boolean hotlink) {
        // Pledge converts the relative lifetime into an absolute expiry time at this moment, so a
        // Pledge built early and sent late has less time left.
        return linkify(new Pledge(name, key, lifetime, burning, hotlink));
    }

    default Ransom linkify(final @NonNull ZipEntry archive) {
        // Archive links share the same one-minute default and FALSE flags as key links.
        return linkify(archive, Duration.ofMinutes(1));
    }

    default Ransom linkify(final @NonNull ZipEntry archive, final @NonNull Duration lifetime) {
        return linkify(archive, lifetime, FALSE);
    }

    default Ransom linkify(final @NonNull ZipEntry archive, final @NonNull Duration lifetime, final @NonNull Boolean burning) {
        return linkify(archive, lifetime, burning, FALSE);
    }

    default Ransom linkify(final @NonNull ZipEntry archive, final @NonNull Duration lifetime, final @NonNull Boolean burning, final @NonNull Boolean hotlink) {
        // This Pledge constructor leaves name and key null and sets only the archive tree.
        return linkify(new Pledge(archive, lifetime, burning, hotlink));
    }

    /**
     * Terminal link method that every other linkify overload reaches.
     */
    Ransom linkify(final @NonNull Pledge pledge);

}
