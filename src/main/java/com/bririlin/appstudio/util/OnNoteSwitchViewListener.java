package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.UserNote;

/**
 * Told when a note view hands over to its sibling view (the note list and the
 * note editor switch places).
 */
public interface OnNoteSwitchViewListener {

    /**
     * @param refresh  whether the view shown next must reload its content
     * @param note     the note concerned, or null for a new note
     * @param editMode whether the note is being edited rather than added
     */
    public void notifySwitchView(boolean refresh, UserNote note, boolean editMode);
}
