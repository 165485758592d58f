/*
 * Tests model rules one small case at a time: how FlatEntity turns records and beans into ordered
 * maps, how XmlBody writes and reads XML, how BytesResource reports an unreadable upload, and how
 * Pledge treats lifetimes and Java serialization. Sheet and BrokenSheet are minimal beans whose
 * only getter either returns a value or throws, so the map conversion is tested through getters as
 * well as record components.
 */
package cn.alledor.sdk.archive.model;

import cn.alledor.sdk.archive.domain.Get;
import cn.alledor.sdk.archive.domain.Pledge;
import cn.alledor.sdk.archive.domain.ZipEntry;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartException;

import static java.util.Map.entry;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ModelRulesTest {

    public static class Sheet implements FlatEntity {

        public String getTitle() {
            return "t";
        }

    }

    public static class BrokenSheet implements FlatEntity {

        public String getTitle() {
            // Makes toMap fail while it reads the property; the test expects that failure as
            // IllegalArgumentException.
            throw new IllegalStateException("broken");
        }

    }

// ------------------------------------------------------------
// FlatEntity
// ------------------------------------------------------------

    @Test
    void flatEntityReadsRecordsAndBeansWithAdditionalEntriesLastAndOverriding() {
        // Get("k") yields key first and the extra entries follow. Key k2 replaces k in place, so
        // the order stays key, then extra.
        assertThat(new Get("k").toMap(List.of(entry("extra", 1), entry("key", "k2"))))
                .containsExactly(entry("key", "k2"), entry("extra", 1));
        assertThat(new Sheet().toMap()).containsExactly(entry("title", "t"));
        assertThatThrownBy(() -> new BrokenSheet().toMap()).isInstanceOf(IllegalArgumentException.class);
    }

// ------------------------------------------------------------
// XmlBody
// ------------------------------------------------------------

    @Test
    void xmlBodyWritesKebabCaseUnderTheRootAndLeavesNullsOut() {
        // message is null so that its absence from the output can be checked.
        final ErrorResponse er = new ErrorResponse("t-1", 500, null, 3L);
        assertThat(new XmlBody<>(er).toString("error"))
                .startsWith("<error>")
                .contains("<trace-id>t-1</trace-id>", "<duration>3</duration>")
                .doesNotContain("message");
        // Without a root name, the root element is the class's fully qualified name.
        assertThat(new XmlBody<>(er).toString()).startsWith("<" + ErrorResponse.class.getName() + ">");
        // Malformed XML comes back as an unchecked IllegalStateException.
        assertThatThrownBy(() -> XmlBody.read("<error", ErrorResponse.class)).isInstanceOf(IllegalStateException.class);
    }

// ------------------------------------------------------------
// BytesResource and Pledge
// ------------------------------------------------------------

    @Test
    void bytesResourceTurnsAnUnreadableUploadIntoMultipartException() {
        // An upload whose stream throws; the resulting exception must still name the original
        // filename a.txt.
        final MockMultipartFile unreadable = new MockMultipartFile("file", "a.txt", null, new byte[0]) {
            @Override
            public InputStream getInputStream() throws IOException {
                throw new IOException("gone");
            }
        };
        assertThatThrownBy(() -> BytesResource.of(unreadable)).isInstanceOf(MultipartException.class).hasMessageContaining("a.txt");
    }

    @Test
    void pledgeWithNonPositiveLifetimeHasNoDeadline() {
        // Zero and negative lifetimes both give notAfter -1, through the name-and-key constructor
        // and through the archive constructor.
        assertThat(new Pledge("a.txt", "k1", Duration.ZERO, false, false).notAfter()).isEqualTo(-1L);
        assertThat(new Pledge(new ZipEntry("all", null, true, null), Duration.ofSeconds(-1), false, false).notAfter()).isEqualTo(-1L);
    }

    @Test
    void pledgeWithAnArchiveTreeSurvivesJavaSerialization() {
        final Pledge pledge = new Pledge(new ZipEntry("all", null, true, List.of(new ZipEntry("a.txt", "k1", false, null))), Duration.ofMinutes(1), false, false);
        // roundtrip serializes and deserializes the pledge. Equality afterwards needs Pledge and
        // its nested ZipEntry tree to be serializable and to compare by value.
        assertThat(SerializationUtils.roundtrip(pledge)).isEqualTo(pledge);
    }

}
