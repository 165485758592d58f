/*
 * Binds the archive.* settings: the service endpoint, the access and secret keys, and optional
 * HTTP timeouts. Both nested groups are created eagerly, so their getters give null only after a
 * setter stores null.
 */
package cn.alledor.sdk.archive.properties;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The archive.* settings. Unset timeouts leave the HTTP client's own defaults.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "archive")
public class ArchiveProperties {

    private String endpoint;

    private Truststore truststore = new Truststore();

    private Http http = new Http();

    @Getter
    @Setter
    public static class Truststore {

        private String accessKey;

        private String secretKey;

    }

    @Getter
    @Setter
    public static class Http {

        private Duration connectTimeout;

        private Duration readTimeout;

    }

}
