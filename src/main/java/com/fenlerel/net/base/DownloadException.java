package com.fenlerel.net.base;

/** Codes: 4 resource missing, 5 unexpected HTTP answer, 6 bad or mismatched index, 7 I/O error. */
public class DownloadException extends Exception {

	private final int code;

	public DownloadException(int code) {
		this(code, "download error " + code);
	}

	public DownloadException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
