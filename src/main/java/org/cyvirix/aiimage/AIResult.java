/*
 * Serializable base result whose shown subclasses set resultType in their constructors, so callers
 * can check the kind before casting.
 */
package org.cyvirix.aiimage;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class AIResult implements Serializable {
	public static final long serialVersionUID = 1L;

	public enum ResultType {
		AI_RESULT_TYPE_UNSUPPORTED,
		AI_RESULT_TYPE_IMAGE,
		AI_RESULT_TYPE_JSON,
		AI_RESULT_TYPE_IMAGES,
		AI_RESULT_TYPE_VIDEO,
	};

	protected ResultType resultType;
	/**
	 * Transient, so it is skipped on serialization and reads back as null.
	 */
	public transient String uuid;

	public ResultType getResultType() {
		return resultType;
	}

	public AIResult() {
		super();
		// Stays as the default unless a subclass constructor overwrites it.
		this.resultType = ResultType.AI_RESULT_TYPE_UNSUPPORTED;
	}

	@Override
	@NonNull
	public String toString() {
		return "AIResult [resultType=" + resultType + "]";
	}

}
