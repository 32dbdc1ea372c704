/*
 * Inbox message that Jackson reads and writes as title, text, target and url; the other fields are
 * left out of JSON.
 */
package com.renvodor.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvodor.entity.AppUser;

import java.io.Serializable;

public class InboxMessage implements Serializable{
	private static final long serialVersionUID = 4248933590579720830L;

	@JsonIgnore
	public String mID;

	@JsonProperty("title")
	public String mTitle;

	@JsonProperty("text")
	public String mMessage;

	@JsonProperty("target")
	public String mTarget;

	@JsonProperty("url")
	public String mUrl;

	@JsonIgnore
	public long mStamp = System.currentTimeMillis();

	@JsonIgnore
	public boolean mHasRead = false;

	@JsonIgnore
	public String mUID = AppUser.mUsername;
	
	@JsonIgnore
	public int mKey;

	@Override
	public String toString() {
		// No separator follows "#message", so title A and message B give "title:A#messageB".
		return "title:" + mTitle + "#message" + mMessage;
	}
}
