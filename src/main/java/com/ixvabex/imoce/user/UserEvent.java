package com.ixvabex.imoce.user;

public class UserEvent {
	private UserEvent.EventReason mEventReason = UserEvent.EventReason.User;
	private String mToken = null;

	public UserEvent(UserEvent.EventReason reason, String token) {
		this.mEventReason = reason;
		this.mToken = token;
	}

	public UserEvent.EventReason getReason() {
		return this.mEventReason;
	}

	public String getToken() {
		return this.mToken;
	}

	/**
	 * User: login or logout, with the new token (null after logout); Info: the profile changed.
	 */
	public static enum EventReason {
		User, Info;
	}
}
