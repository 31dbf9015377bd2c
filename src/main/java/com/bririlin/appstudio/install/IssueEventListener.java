package com.bririlin.appstudio.install;

import com.bririlin.appstudio.event.Event;
import com.bririlin.appstudio.event.EventListener;

/**
 * An event listener that follows one issue: of the events it is registered
 * for, it handles only those whose ISSUE_ID is its issue's identifier.
 */
public abstract class IssueEventListener implements EventListener {

	public abstract String getIssueIdentifier();

	public abstract void handleIssueEvent(Event event);

	@Override
	public void handleEvent(Event event) {
		String issueId = getIssueIdentifier();
		if (issueId != null && issueId.equals(event.getStringProperty("ISSUE_ID"))) {
			handleIssueEvent(event);
		}
	}
}
