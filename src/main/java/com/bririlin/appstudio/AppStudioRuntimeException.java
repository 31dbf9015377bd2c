/*
 * Unchecked exception type for this library, with four constructors that pass their message and
 * cause straight to RuntimeException.
 */
package com.bririlin.appstudio;

public class AppStudioRuntimeException extends RuntimeException {

	public AppStudioRuntimeException() {
		super();
	}

	public AppStudioRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public AppStudioRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppStudioRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
