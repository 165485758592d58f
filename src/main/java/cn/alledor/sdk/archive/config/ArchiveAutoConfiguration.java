/*
 * Provides Spring Boot auto-configuration for the archive client, active unless archive.enabled is
 * set to a value other than true. It registers a dedicated RestTemplate that sends the client
 * version header on every request and applies the connect and read timeouts from
 * ArchiveProperties. That RestTemplate also decodes String bodies as UTF-8 and turns XML error
 * bodies into ArchiveOperationException. The default ArchiveClient is built from the endpoint and
 * truststore keys and wired to that RestTemplate by qualifier. It is skipped when the application
 * defines its own ArchiveClient.
 */
package cn.alledor.sdk.archive.config;

import cn.alledor.sdk.archive.client.ArchiveClient;
import cn.alledor.sdk.archive.client.StandardArchiveClient;
import cn.alledor.sdk.archive.exception.ArchiveOperationException;
import cn.alledor.sdk.archive.model.ErrorResponse;
import cn.alledor.sdk.archive.model.XmlBody;
import cn.alledor.sdk.archive.properties.ArchiveProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.http.MediaType.APPLICATION_PROBLEM_XML;
import static org.springframework.http.MediaType.APPLICATION_XML;
import static org.springframework.http.MediaType.TEXT_XML;
import static org.springframework.util.FileCopyUtils.copyToByteArray;

@AutoConfiguration
@EnableConfigurationProperties(ArchiveProperties.class)
@ConditionalOnClass({ArchiveClient.class, StandardArchiveClient.class})
@ConditionalOnProperty(prefix = "archive", value = "enabled", havingValue = "true", matchIfMissing = true)
public class ArchiveAutoConfiguration {

    // Resolved once at class load and reused for every request header.
    private static final String clientVersion = clientVersion();

    static String clientVersion() {

        // Reads the build properties packaged with this artifact; if the resource is absent,
        // getInputStream throws IOException and the fallback string is used.
        try (InputStream is = new ClassPathResource("META-INF/maven/cn.alledor/archive-client/pom.properties").getInputStream()) {
            final Properties buildProperties = new Properties();
            buildProperties.load(is);
            return buildProperties.getProperty("version");
        } catch (IOException ignored) {
            return "unknown.version";
        }
    }

    private static final String clientVersionHeader = "R-Client-Version";

    // Given a name so that archiveClient can select it by qualifier apart from any other
    // RestTemplate in the context.
    @Bean("archiveRestTemplate")
    public RestTemplate restTemplate(final @NonNull ArchiveProperties archiveProperties) {

        return new RestTemplateBuilder()
                .defaultHeader(clientVersionHeader, clientVersion)
                .requestFactory(JdkClientHttpRequestFactory.class)
                .connectTimeout(archiveProperties.getHttp().getConnectTimeout())
                .readTimeout(archiveProperties.getHttp().getReadTimeout())
                .customizers(c -> c.getMessageConverters().forEach(cvt -> {
                    // Sets UTF-8 as the default charset for String converters, so a String reply
                    // such as the linkify signature is read as UTF-8 when the response names no
                    // charset.
                    if (cvt instanceof StringHttpMessageConverter shc) {
                        shc.setDefaultCharset(UTF_8);
                    }
                }))
                .errorHandler(new DefaultResponseErrorHandler() {

                    // Only these content types are parsed as structured error bodies.
                    final List<MediaType> applicationResponseXmlMediaType = List.of(TEXT_XML, APPLICATION_XML, APPLICATION_PROBLEM_XML);

                    @Override
                    public void handleError(@NonNull URI url, @NonNull HttpMethod method, @NonNull ClientHttpResponse response) throws IOException {

                        // XML error bodies become an ArchiveOperationException; anything unreadable falls back to the default handling
                        for (final MediaType mediaType : applicationResponseXmlMediaType) {

                            // isCompatibleWith returns false for a null content type, so a
                            // response without one goes straight to the default handling.
                            if (mediaType.isCompatibleWith(response.getHeaders().getContentType())) {

                                try {
                                    // Reads the whole error body into memory before parsing it as
                                    // ErrorResponse.
                                    final ErrorResponse er = XmlBody.read(new String(copyToByteArray(response.getBody()), UTF_8), ErrorResponse.class);
                                    // With traceId abc, status 500, duration 12 and message m,
                                    // this yields "Operation(abc) failed with status 500(Internal
                                    // Server Error) in 12ms: m".
                                    throw new ArchiveOperationException("Operation(%s) failed with status %d(%s) in %dms: %s".formatted(
                                            er.traceId(),
                                            response.getStatusCode().value(),
                                            response.getStatusText(),
                                            er.duration(),
                                            er.message()));
                                } catch (Throwable t) {
                                    // Any parse or read failure is swallowed here, and only the
                                    // exception built above is rethrown.
                                    if (t instanceof ArchiveOperationException aoe) {
                                        throw aoe;
                                    }
                                }
                                // Stops after the first matching type, so a body is parsed at most
                                // once.
                                break;
                            }
                        }

                        // Reached when no XML type matched or parsing failed; the default handler
                        // then throws its usual status-based exception.
                        super.handleError(url, method, response);
                    }
                })
                .build();
    }

    // Backs off when the application supplies its own ArchiveClient bean.
    @Bean
    @ConditionalOnMissingBean(ArchiveClient.class)
    public ArchiveClient archiveClient(final @NonNull ArchiveProperties archiveProperties, @Qualifier("archiveRestTemplate") final @NonNull RestTemplate restTemplate) {

        return new StandardArchiveClient(
                archiveProperties.getEndpoint(),
                archiveProperties.getTruststore().getAccessKey(),
                archiveProperties.getTruststore().getSecretKey(),
                restTemplate);
    }

}
