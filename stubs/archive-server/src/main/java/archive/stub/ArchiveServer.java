/*
 * Stand-in for the archive service, which can't be had here. It serves only what the client calls
 * (POST /put and POST /linkify), keeps uploads in memory and answers refusals with the XML error
 * body that the client's error handler reads.
 */
package archive.stub;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_XML;
import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;
import static org.springframework.util.DigestUtils.md5DigestAsHex;

@SpringBootApplication
@RestController
public class ArchiveServer {

    public static void main(String[] args) {
        SpringApplication.run(ArchiveServer.class, args);
    }

    public record Metadata(String name, String key, String mime, String md5, Long size) {
    }

    public record Entry(String name, String key, Boolean folder, List<Entry> children) {
    }

    public record Pledge(String name, String key, Entry archive, Long notAfter, Boolean burning, Boolean hotlink, String accessKey, String secretKey) {
    }

    @JacksonXmlRootElement(localName = "error")
    public record ErrorBody(@JsonProperty("trace-id") String traceId, Integer status, String message, Long duration) {
    }

    static class Refusal extends RuntimeException {

        final HttpStatus status;

        Refusal(HttpStatus status, String message) {
            super(message);
            this.status = status;
        }

    }

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final ObjectMapper json = new ObjectMapper();

    @Value("${archive-server.access-key}")
    private String accessKey;

    @Value("${archive-server.secret-key}")
    private String secretKey;

    @ModelAttribute
    void started(HttpServletRequest request) {
        request.setAttribute("started", System.currentTimeMillis());
    }

    @PostMapping(path = "/put", produces = APPLICATION_JSON_VALUE)
    public Metadata put(@RequestPart(required = false) MultipartFile file, @RequestParam(required = false) String accessKey, @RequestParam(required = false) String secretKey) throws IOException {
        checkKeys(accessKey, secretKey);
        if (file == null || file.getOriginalFilename() == null) {
            throw new Refusal(BAD_REQUEST, "no file part with a filename");
        }
        final byte[] bytes = file.getBytes();
        final String key = UUID.randomUUID().toString();
        files.put(key, bytes);
        final String mime = MediaTypeFactory.getMediaType(file.getOriginalFilename()).map(Object::toString).orElse(file.getContentType());
        return new Metadata(file.getOriginalFilename(), key, mime, md5DigestAsHex(bytes), (long) bytes.length);
    }

    @PostMapping(path = "/linkify", produces = TEXT_PLAIN_VALUE)
    public String linkify(@RequestBody Pledge pledge) throws Exception {
        checkKeys(pledge.accessKey(), pledge.secretKey());
        // A key link is checked as an archive of that one file.
        checkStored(pledge.archive() != null ? pledge.archive() : new Entry(pledge.name(), pledge.key(), false, null));
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(json.writeValueAsBytes(pledge)));
    }

    private void checkKeys(String accessKey, String secretKey) {
        if (!Objects.equals(this.accessKey, accessKey) || !Objects.equals(this.secretKey, secretKey)) {
            throw new Refusal(FORBIDDEN, "wrong access key or secret key");
        }
    }

    // Folders are walked; every file entry must name a stored key.
    private void checkStored(Entry entry) {
        if (Boolean.TRUE.equals(entry.folder())) {
            if (entry.children() != null) {
                entry.children().forEach(this::checkStored);
            }
        } else if (entry.key() == null || !files.containsKey(entry.key())) {
            throw new Refusal(NOT_FOUND, "no stored object under key " + entry.key());
        }
    }

    @ExceptionHandler(Refusal.class)
    public ResponseEntity<ErrorBody> refuse(Refusal refusal, HttpServletRequest request) {
        final long duration = System.currentTimeMillis() - (Long) request.getAttribute("started");
        return ResponseEntity.status(refusal.status).contentType(APPLICATION_XML)
                .body(new ErrorBody(UUID.randomUUID().toString(), refusal.status.value(), refusal.getMessage(), duration));
    }

}
