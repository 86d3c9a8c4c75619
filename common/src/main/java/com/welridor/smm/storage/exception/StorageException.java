/*
 * Unchecked storage failure; InMemoryStorageManager throws it on an add of a taken key or an
 * update of a missing one.
 */
package com.welridor.smm.storage.exception;

public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
