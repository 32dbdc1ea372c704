/*
 * Maps a JSON user record onto public String fields through Jackson. Each @JsonProperty key fills
 * its field and unknown keys are skipped. The two getters return the id and the user name as
 * stored.
 */
package com.renvodor.open.YNote.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
	@JsonProperty("id")
	public String mId;

	@JsonProperty("user")
	public String mUserName;

	@JsonProperty("register_time")
	public String mRegisterTime;

	@JsonProperty("last_login_time")
	public String mLastLoginTime;

	@JsonProperty("used_size")
	public String mUsedSize;

	public String getUserId() {
		return mId;
	}

	public String getUserName() {
		return mUserName;
	}

}
