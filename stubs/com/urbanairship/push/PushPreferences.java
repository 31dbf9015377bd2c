/* Stand-in for the Urban Airship push SDK (served by no reachable registry; no push service is reached
 * from here). PushPreferences keeps, in memory, whether push is on, the device's tags and its push ID
 * (a random ID given when push is first turned on), so a run can read them back. */
package com.urbanairship.push;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushPreferences {

    private boolean pushEnabled;
    private Set<String> tags = Collections.emptySet();
    private String pushId;

    PushPreferences() {
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    synchronized void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
        if (enabled && pushId == null) {
            pushId = UUID.randomUUID().toString();
        }
    }

    public synchronized void setTags(Set<String> tags) {
        this.tags = new HashSet<String>(tags);
    }

    public synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    /** @return the device's push ID, or null until push has been turned on */
    public synchronized String getPushId() {
        return pushId;
    }
}
