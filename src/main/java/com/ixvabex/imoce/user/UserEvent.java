package com.ixvabex.imoce.user;

/**
 * Fixed once built: no setters. The token is null for a logout.
 */
public class UserEvent {
	private EventReason mEventReason = EventReason.User;
	private String mToken = null;

	public UserEvent(EventReason reason, String token) {
		mEventReason = reason;
		mToken = token;
	}

	public EventReason getReason() {
		return mEventReason;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * User: login or logout, with the new token (null after logout); Info: the profile changed.
	 */
	public enum EventReason {
		User, Info;
	}
}
