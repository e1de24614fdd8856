/*
 * Carries the reason for a question event; the only reason defined is a new question.
 */
package com.ixvabex.imoce.question;

public class QuestionEvent {
	private EventReason mEventReason = EventReason.NewQuestion;

	public QuestionEvent(EventReason reason) {
		mEventReason = reason;
	}

	public EventReason getReason() {
		return mEventReason;
	}

	public enum EventReason {
		NewQuestion;
	}
}
