package cn.alledor.sdk.archive.exception;

/**
 * Unchecked, so the error handler can throw it through handleError, which declares only
 * IOException.
 */
public class ArchiveOperationException extends RuntimeException {

    public ArchiveOperationException(String message) {
        super(message);
    }

}
