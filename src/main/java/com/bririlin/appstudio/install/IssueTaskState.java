/*
 * Lists the stages an issue install moves through, each tied to an integer code, and maps a stored
 * code back to its stage; stateForCode returns null for any code not listed.
 */
package com.bririlin.appstudio.install;

import java.util.HashMap;

public enum IssueTaskState {
	NOT_STARTED(500),
	DOWNLOADING(0),
	DOWNLOAD_COMPLETE(1),
	UNZIPPING(10),
	UNZIP_COMPLETE(11),
	PARSING(20),
	PARSING_COMPLETE(30),
	MODIFIED(40);

	private static HashMap<Integer, IssueTaskState> sCodeToState = new HashMap<Integer, IssueTaskState>();	
	static {
		for (IssueTaskState state : IssueTaskState.values()) {
			sCodeToState.put(state.getCode(), state);
		}
	}

	private int mCode;
	
	IssueTaskState(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
	
	public static IssueTaskState stateForCode(int code) {
		return sCodeToState.get(code);
	}
}
