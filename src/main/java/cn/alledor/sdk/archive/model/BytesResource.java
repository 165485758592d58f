/*
 * Holds a whole upload in memory as a Spring byte-array resource that also reports its file name
 * and byte size. The static factory reads a multipart file completely, closes its stream, and
 * rethrows any read failure as a multipart exception naming the file.
 */
package cn.alledor.sdk.archive.model;

import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.unit.DataSize;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;

@Getter
public class BytesResource extends ByteArrayResource {

    /**
     * Lombok's getter for this field overrides Resource.getFilename, which returns null for a
     * plain byte-array resource.
     */
    private final String filename;

    private final DataSize size;

    public BytesResource(byte[] byteArray, String filename) {
        super(byteArray);
        this.filename = filename;
        // The size is fixed from the array length, so a 2048-byte array gives a DataSize of 2048
        // bytes.
        this.size = DataSize.ofBytes(byteArray.length);
    }

    public static BytesResource of(MultipartFile file) {
        try (InputStream is = file.getInputStream()) {
            return new BytesResource(FileCopyUtils.copyToByteArray(is), file.getOriginalFilename());
        } catch (IOException e) {
            throw new MultipartException("无法读取文件内容: " + file.getOriginalFilename(), e);
        }
    }

}
