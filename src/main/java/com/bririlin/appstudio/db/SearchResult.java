package com.bririlin.appstudio.db;

/** The issue and page of the search hit that the user picked last (kept by AppStudioCore). */
public class SearchResult {
	private String issueIdentifier;
	private String pageIdentifier;

	public void setIssueIdentifier(String issueIdentifier) {
		this.issueIdentifier = issueIdentifier;
	}

	public void setPageIdentifier(String pageIdentifier) {
		this.pageIdentifier = pageIdentifier;
	}
}
