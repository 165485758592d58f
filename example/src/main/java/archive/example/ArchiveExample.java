/*
 * Runs as a Spring Boot command-line app. For each non-option argument it reads the whole file
 * into memory and uploads it under its bare file name through the injected ArchiveClient. It then
 * prints the returned metadata and a link for that one object, and records a non-folder ZipEntry
 * for it. After the loop it asks for one link to a folder entry named archive.zip that holds all
 * the recorded entries.
 */
package archive.example;

import cn.alledor.sdk.archive.client.ArchiveClient;
import cn.alledor.sdk.archive.domain.ObjectMetadata;
import cn.alledor.sdk.archive.domain.ZipEntry;
import cn.alledor.sdk.archive.model.BytesResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Puts each file named on the command line (Spring options such as --archive.endpoint aside) and
 * links it, then links one zip of them all.
 */
@SpringBootApplication
public class ArchiveExample {

    public static void main(String[] args) {
        SpringApplication.run(ArchiveExample.class, args);
    }

    @Bean
    ApplicationRunner run(ArchiveClient archiveClient) {
        return args -> {
            final List<ZipEntry> entries = new ArrayList<>();
            for (String arg : args.getNonOptionArgs()) {
                final Path path = Path.of(arg);
                final ObjectMetadata metadata = archiveClient.put(new BytesResource(Files.readAllBytes(path), path.getFileName().toString()));
                System.out.println(metadata);
                System.out.println(archiveClient.linkify(metadata.name(), metadata.key()));
                entries.add(new ZipEntry(metadata.name(), metadata.key(), FALSE, null));
            }
            // With no file arguments the folder is still linked, with an empty children list.
            System.out.println(archiveClient.linkify(new ZipEntry("archive.zip", null, TRUE, entries)));
        };
    }

}
