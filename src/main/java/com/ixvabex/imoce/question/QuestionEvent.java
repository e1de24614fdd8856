package com.ixvabex.imoce.question;

public class QuestionEvent {
	/**
	 * Always replaced by the constructor argument; the default applies only before that.
	 */
	private QuestionEvent.EventReason mEventReason = QuestionEvent.EventReason.NewQuestion;

	public QuestionEvent(QuestionEvent.EventReason reason) {
		this.mEventReason = reason;
	}

	public QuestionEvent.EventReason getReason() {
		return this.mEventReason;
	}

	/**
	 * Only one reason exists so far, so getReason currently always gives NewQuestion.
	 */
	public static enum EventReason {
		NewQuestion;
	}
}
