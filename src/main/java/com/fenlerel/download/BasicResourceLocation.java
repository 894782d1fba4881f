package com.fenlerel.download;

/** The body at NAME, its index at NAME.idx. */
public class BasicResourceLocation implements ResourceLocation {

	private final String name;

	public BasicResourceLocation(String name) {
		this.name = name;
	}

	@Override
	public String getIndexPath() {
		return name + ".idx";
	}

	@Override
	public String getContentPath() {
		return name;
	}
}
