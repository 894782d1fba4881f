package com.fenlerel.download;

/** Paths, relative to the connection's base URL, of a resource's index and body. */
public interface ResourceLocation {

	String getIndexPath();

	String getContentPath();
}
