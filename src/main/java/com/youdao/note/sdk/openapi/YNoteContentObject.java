package com.youdao.note.sdk.openapi;

import android.os.Bundle;

/**
 * Base for one piece of note content. Subclasses suffix their Bundle keys with getId(), so the id
 * must be set before toBundle or fromBundle.
 */
public abstract class YNoteContentObject {

    private int mId = 0;

    /**
     * Get the object's identification in the note.
     * @return The Id
     */
    public int getId() {
        return mId;
    }

    /**
     * The identification of object in the note.
     * The note will contain different objects,and it is used to uniquely identify each object
     * @param id The Id
     */
    public void setId(int id) {
        mId = id;
    }

    public abstract void toBundle(Bundle data);
    public abstract void fromBundle(Bundle data);

    /**
     * Type code stored next to the object so the reader can pick the subclass.
     */
    public abstract int getType();
}
