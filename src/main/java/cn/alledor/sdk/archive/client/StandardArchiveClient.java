/*
 * Implements ArchiveClient over a RestTemplate by POSTing to the configured endpoint plus "/put"
 * or "/linkify". The access key and secret key are passed into every request body through keyPair.
 * Uploads are sent as a multi-value form built by Put, and link requests as JSON built by Pledge.
 * An empty response from either call is turned into IllegalArchiveResponseException instead of
 * being returned.
 */
package cn.alledor.sdk.archive.client;

import cn.alledor.sdk.archive.domain.ObjectMetadata;
import cn.alledor.sdk.archive.domain.Pledge;
import cn.alledor.sdk.archive.domain.Put;
import cn.alledor.sdk.archive.domain.Ransom;
import cn.alledor.sdk.archive.exception.IllegalArchiveResponseException;

import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.lang.NonNull;
import org.springframework.web.client.RestTemplate;

import static java.util.Map.entry;
import static java.util.Objects.requireNonNullElseGet;
import static org.springframework.http.HttpHeaders.readOnlyHttpHeaders;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.web.util.UriComponentsBuilder.fromUriString;

public class StandardArchiveClient implements ArchiveClient {

    private final String endpoint;

    private final RestTemplate restTemplate;

    /**
     * The immutable credential list, handed to the payload builders on every call rather than
     * being sent as headers.
     */
    private final List<Entry<String, ?>> keyPair;

    /**
     * A single read-only header set that declares JSON, shared by every linkify call so that no
     * request can change it.
     */
    private final HttpHeaders applicationJsonHttpHeaders = readOnlyHttpHeaders(new HttpHeaders() {{
        setContentType(APPLICATION_JSON);
    }});

    public StandardArchiveClient(final @NonNull String endpoint, final @NonNull String accessKey, final @NonNull String secretKey, final @NonNull RestTemplate restTemplate) {
        this.endpoint = endpoint;
        this.restTemplate = restTemplate;
        this.keyPair = List.of(
                entry("accessKey", accessKey),
                entry("secretKey", secretKey)
        );
    }

// ------------------------------------------------------------
// implement 'ArchiveClient'
// ------------------------------------------------------------

    @Override
    public ObjectMetadata put(@NonNull Put put) {
        // postForObject yields null when the response has no body, and the supplier then throws,
        // so callers never receive null metadata.
        return requireNonNullElseGet(
                restTemplate.postForObject(
                        fromUriString(endpoint).path("/put").build().toUri(),
                        new HttpEntity<>(put.toMultiValueMap(keyPair), null),
                        ObjectMetadata.class),
                () -> {
                    throw new IllegalArchiveResponseException("文件上传被中断, 无法读取文件元信息");
                });
    }

    @Override
    public Ransom linkify(@NonNull Pledge pledge) {
        final String ransom = restTemplate.postForObject(
                fromUriString(endpoint).path("/linkify").build().toUri(),
                new HttpEntity<>(pledge.toMap(keyPair), applicationJsonHttpHeaders),
                String.class);
        // A null, empty or whitespace-only reply counts as an invalid signature.
        if (StringUtils.isBlank(ransom)) {
            throw new IllegalArchiveResponseException("预签名链接的签名无效");
        }
        // The reply is treated as a path appended to the endpoint: an endpoint path /api and a
        // reply /abc give the path /api/abc.
        return new Ransom(endpoint, ransom, fromUriString(endpoint).path(ransom).build().toUriString());
    }

}
