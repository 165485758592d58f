package cn.alledor.sdk.archive.config;

import cn.alledor.sdk.archive.client.ArchiveClient;
import cn.alledor.sdk.archive.client.StandardArchiveClient;
import cn.alledor.sdk.archive.domain.ObjectMetadata;
import cn.alledor.sdk.archive.domain.Ransom;
import cn.alledor.sdk.archive.domain.ZipEntry;
import cn.alledor.sdk.archive.exception.ArchiveOperationException;
import cn.alledor.sdk.archive.exception.IllegalArchiveResponseException;
import cn.alledor.sdk.archive.model.BytesResource;

import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.System.currentTimeMillis;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.http.MediaType.APPLICATION_XML;
import static org.springframework.http.MediaType.TEXT_PLAIN;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class ArchiveAutoConfigurationTest {

    /**
     * ApplicationContextRunner is immutable: withPropertyValues and withBean return new runners,
     * so what one test adds never reaches another.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ArchiveAutoConfiguration.class))
            .withPropertyValues(
                    "archive.endpoint=http://archive.test",
                    "archive.truststore.access-key=ak",
                    "archive.truststore.secret-key=sk");

    /**
     * Runs a job against the auto-configured client, with the mock server bound to the
     * archiveRestTemplate bean, so the project's converters, header and error handler stay on the
     * path.
     */
    private void withServer(final BiConsumer<MockRestServiceServer, ArchiveClient> job) {
        runner.run(context -> {
            // bindTo swaps the template's request factory, so requests from the client bean reach
            // the mock instead of the network; this works only because the client uses this same
            // bean.
            final MockRestServiceServer server = MockRestServiceServer.bindTo(context.getBean("archiveRestTemplate", RestTemplate.class)).build();
            job.accept(server, context.getBean(ArchiveClient.class));
            // verify fails the test if any queued expectation went unused, for example if a job
            // made only one of two expected calls.
            server.verify();
        });
    }

// ------------------------------------------------------------
// auto-configuration
// ------------------------------------------------------------

    @Test
    void isRegisteredAndBuildsClientAndTemplateFromArchiveSettings() {
        // Checks that the class is listed in the AutoConfiguration imports file on the classpath,
        // which is how Boot finds it without the runner naming it.
        assertThat(ImportCandidates.load(AutoConfiguration.class, getClass().getClassLoader())).contains(ArchiveAutoConfiguration.class.getName());
        // The template must carry exactly this bean name, because withServer looks it up by that
        // name.
        runner.run(context -> assertThat(context).hasSingleBean(ArchiveClient.class).hasBean("archiveRestTemplate"));
    }

    @Test
    void staysOffWhenDisabled() {
        // Both beans must disappear, so the enabled switch covers the template as well as the
        // client.
        runner.withPropertyValues("archive.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(ArchiveClient.class).doesNotHaveBean("archiveRestTemplate"));
    }

    @Test
    void backsOffForTheApplicationsOwnClient() {
        final ArchiveClient own = new StandardArchiveClient("http://own.test", "a", "b", new RestTemplate());
        // getBean by type would throw if two clients existed, so getting back this exact instance
        // shows the auto-configured client stepped aside.
        runner.withBean(ArchiveClient.class, () -> own)
                .run(context -> assertThat(context.getBean(ArchiveClient.class)).isSameAs(own));
    }

// ------------------------------------------------------------
// put
// ------------------------------------------------------------

    @Test
    void putSendsTheFileAndKeysAsMultipartAndReadsTheMetadata() {
        withServer((server, client) -> {
            // The content checks look for each part's header and for its body between CRLF CRLF
            // and CRLF, so the file part must hold hello and the key parts must hold ak and sk
            // from the runner's properties.
            server.expect(requestTo("http://archive.test/put"))
                    .andExpect(method(POST))
                    .andExpect(header("R-Client-Version", "unknown.version"))
                    .andExpect(header("Content-Type", startsWith("multipart/form-data")))
                    .andExpect(content().string(allOf(
                            containsString("name=\"file\"; filename=\"a.txt\""),
                            containsString("\r\n\r\nhello\r\n"),
                            containsString("name=\"accessKey\""),
                            containsString("\r\n\r\nak\r\n"),
                            containsString("name=\"secretKey\""),
                            containsString("\r\n\r\nsk\r\n"))))
                    .andRespond(withSuccess("{\"name\":\"a.txt\",\"key\":\"k1\",\"mime\":\"text/plain\",\"md5\":\"5d41402abc4b2a76b9719d911017c592\",\"size\":5}", APPLICATION_JSON));
            // An empty 200 answer; the second put below must turn it into
            // IllegalArchiveResponseException instead of returning null metadata.
            server.expect(requestTo("http://archive.test/put")).andRespond(withSuccess());

            // Size 5 is the byte length of hello and matches the size in the JSON answer above.
            assertThat(client.put(new BytesResource("hello".getBytes(), "a.txt")))
                    .isEqualTo(new ObjectMetadata("a.txt", "k1", "text/plain", "5d41402abc4b2a76b9719d911017c592", 5L));
            assertThatThrownBy(() -> client.put(new BytesResource("hello".getBytes(), "a.txt")))
                    .isInstanceOf(IllegalArchiveResponseException.class);
        });
    }

// ------------------------------------------------------------
// linkify
// ------------------------------------------------------------

    @Test
    void linkifyKeySendsThePledgeWithDefaultsAndBuildsTheLink() {
        withServer((server, client) -> {
            // now is taken before the call, so the client's own clock reads at least now. The
            // window shows a default lifetime of one minute: with now at 1000, notAfter must fall
            // in [61000, 71000), which leaves ten seconds of slack.
            final long now = currentTimeMillis();
            // With no archive tree, name and key travel at the top level, and both flags must
            // default to false.
            server.expect(requestTo("http://archive.test/linkify"))
                    .andExpect(method(POST))
                    .andExpect(content().contentType(APPLICATION_JSON))
                    .andExpect(jsonPath("$.name").value("a.txt"))
                    .andExpect(jsonPath("$.key").value("k1"))
                    .andExpect(jsonPath("$.archive").value(nullValue()))
                    .andExpect(jsonPath("$.notAfter", allOf(greaterThanOrEqualTo(now + 60_000), lessThan(now + 70_000))))
                    .andExpect(jsonPath("$.burning").value(false))
                    .andExpect(jsonPath("$.hotlink").value(false))
                    .andExpect(jsonPath("$.accessKey").value("ak"))
                    .andExpect(jsonPath("$.secretKey").value("sk"))
                    .andRespond(withSuccess("sig-1", TEXT_PLAIN));
            // A body of one blank space; because the second call must fail on it, a blank
            // signature counts as invalid, not only a missing one.
            server.expect(requestTo("http://archive.test/linkify")).andRespond(withSuccess(" ", TEXT_PLAIN));

            // Ransom holds the endpoint, the signature text, and the two joined with a slash.
            assertThat(client.linkify("a.txt", "k1"))
                    .isEqualTo(new Ransom("http://archive.test", "sig-1", "http://archive.test/sig-1"));
            // The key-only overload posts to the same path; it fails here on the blank body queued
            // second.
            assertThatThrownBy(() -> client.linkify("k1")).isInstanceOf(IllegalArchiveResponseException.class);
        });
    }

    @Test
    void linkifyArchiveSendsTheTreeWithoutNameOrKey() {
        withServer((server, client) -> {
            // For a tree the pledge leaves name and key null and nests the whole entry under
            // archive, with its children as given.
            server.expect(requestTo("http://archive.test/linkify"))
                    .andExpect(jsonPath("$.name").value(nullValue()))
                    .andExpect(jsonPath("$.key").value(nullValue()))
                    .andExpect(jsonPath("$.archive.name").value("all"))
                    .andExpect(jsonPath("$.archive.folder").value(true))
                    .andExpect(jsonPath("$.archive.children[0].key").value("k1"))
                    .andExpect(jsonPath("$.burning").value(false))
                    .andRespond(withSuccess("sig-2", TEXT_PLAIN));

            // The folder has no key of its own; only its file child does.
            final ZipEntry archive = new ZipEntry("all", null, TRUE, List.of(new ZipEntry("a.txt", "k1", FALSE, null)));
            // Only uri is checked here: the endpoint joined to sig-2.
            assertThat(client.linkify(archive).uri()).isEqualTo("http://archive.test/sig-2");
        });
    }

// ------------------------------------------------------------
// error answers
// ------------------------------------------------------------

    @Test
    void xmlErrorsBecomeArchiveOperationExceptionsAndOthersStaySprings() {
        withServer((server, client) -> {
            // All four XML fields are set. The expected message shows how they combine: trace id
            // in parentheses, status code with its reason phrase, duration in ms, then the message
            // text.
            server.expect(requestTo("http://archive.test/linkify")).andRespond(withStatus(NOT_FOUND).contentType(APPLICATION_XML)
                    .body("<error><trace-id>t-1</trace-id><status>404</status><message>no such key</message><duration>7</duration></error>"));
            // XML that can't be parsed must fall back to Spring's default handling, so the caller
            // sees HttpServerErrorException and not a parse failure.
            server.expect(requestTo("http://archive.test/linkify")).andRespond(withServerError().contentType(APPLICATION_XML).body("<error"));
            // A 500 with no XML content type and no body also stays as Spring's exception.
            server.expect(requestTo("http://archive.test/linkify")).andRespond(withServerError());

            // Answers are used in queue order, so these three calls meet the 404, the broken XML
            // and the plain 500 in turn.
            assertThatThrownBy(() -> client.linkify("k1"))
                    .isInstanceOf(ArchiveOperationException.class)
                    .hasMessage("Operation(t-1) failed with status 404(Not Found) in 7ms: no such key");
            assertThatThrownBy(() -> client.linkify("k1")).isInstanceOf(HttpServerErrorException.class);
            assertThatThrownBy(() -> client.linkify("k1")).isInstanceOf(HttpServerErrorException.class);
        });
    }

}
