package com.fenlerel.msdict.storage;

/** The storage (the cache folder) cannot be used. */
public class StorageException extends Exception {

	public StorageException(String message) {
		super(message);
	}
}
