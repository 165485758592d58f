/*
 * Unchecked exception that carries only a message and no cause.
 */
package cn.alledor.sdk.archive.exception;

public class IllegalArchiveResponseException extends RuntimeException {

    public IllegalArchiveResponseException(String message) {
        super(message);
    }

}
