/*
 * Holds a link request for either one object key or a ZipEntry tree, with expiry stored as
 * absolute epoch milliseconds.
 */
package cn.alledor.sdk.archive.domain;

import cn.alledor.sdk.archive.model.FlatEntity;

import java.io.Serializable;
import java.time.Duration;

import static java.lang.System.currentTimeMillis;

public record Pledge(String name, String key, ZipEntry archive, Long notAfter, Boolean burning, Boolean hotlink) implements Serializable, FlatEntity {

    public Pledge(String name, String key, Duration lifetime, Boolean burning, Boolean hotlink) {
        // A positive lifetime gives now plus its millis, so one minute at time T becomes T+60000;
        // a zero or negative lifetime becomes -1.
        this(name, key, null, lifetime.isPositive() ? currentTimeMillis() + lifetime.toMillis() : -1L, burning, hotlink);
    }

    public Pledge(ZipEntry archive, Duration lifetime, Boolean burning, Boolean hotlink) {
        // Uses the same expiry rule as above, with name and key left null so that only the archive
        // is set.
        this(null, null, archive, lifetime.isPositive() ? currentTimeMillis() + lifetime.toMillis() : -1L, burning, hotlink);
    }

}
