/*
 * Builds one query string in the constructor from the five limits and, when previousUrl is not
 * null, an encoded prev parameter. Both paths append that same query, so the index path becomes
 * NAME.idx?maxScr=… and the body path NAME?maxScr=….
 */
package com.fenlerel.download;

import android.net.Uri;

/** A BasicResourceLocation whose paths carry the parameters as a query. */
public class ParameterizedResourceLocation extends BasicResourceLocation {

	private final String query;

	public ParameterizedResourceLocation(String sourceName, String previousUrl, short maxScr, short maxmScr, short minImg, short maxImg, int maxTs) {
		super(sourceName);
		String q = "?maxScr=" + maxScr + "&maxmScr=" + maxmScr + "&minImg=" + minImg + "&maxImg=" + maxImg + "&maxTs=" + maxTs;
		query = previousUrl == null ? q : q + "&prev=" + Uri.encode(previousUrl);
	}

	@Override
	public String getIndexPath() {
		return super.getIndexPath() + query;
	}

	@Override
	public String getContentPath() {
		return super.getContentPath() + query;
	}
}
