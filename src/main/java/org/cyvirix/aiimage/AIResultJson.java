/*
 * Result carrying a JSON response as an unparsed string.
 */
package org.cyvirix.aiimage;

import androidx.annotation.NonNull;

public class AIResultJson extends AIResult {

	public AIResultJson() {
		super();
		this.resultType = AIResult.ResultType.AI_RESULT_TYPE_JSON;
	}
	
	public AIResultJson(String jsonStr) {
		super();
		this.resultType = AIResult.ResultType.AI_RESULT_TYPE_JSON;
		// Stored as given; nothing checks that it is valid JSON.
		this.jsonStr = jsonStr;
	}

	private String jsonStr;

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

	@Override
	@NonNull
	public String toString() {
		// Prints the whole string, so the output grows with the response size.
		return "AIResultJson [resultType=" + resultType + ", jsonStr=" + jsonStr + "]";
	}
	
	

}
