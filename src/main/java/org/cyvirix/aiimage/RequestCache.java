/*
 * Serializable record of a request's id, type and value, plus the time it was made. The
 * three-argument constructor stamps that time, and setters can rewrite any field.
 */
package org.cyvirix.aiimage;

import java.io.Serializable;
import java.util.Date;

public class RequestCache implements Serializable {

	public static final long serialVersionUID = 1L;
	private String reqId;
	private String reqType;
	private String reqValue;
	private Date reqDate;

	public RequestCache() {
		// Leaves every field null, including reqDate, until setters fill them.
		super();
	}
	
	public RequestCache(String reqId, String reqType, String reqValue) {
		super();
		this.reqId = reqId;
		this.reqType = reqType;
		this.reqValue = reqValue;
		// Takes the current time at construction.
		this.reqDate = new Date();
	}

	public Date getReqDate() {
		return reqDate;
	}

	public String getReqId() {
		return reqId;
	}

	public String getReqType() {
		return reqType;
	}

	public String getReqValue() {
		return reqValue;
	}

	/**
	 * Replaces the timestamp set by the constructor.
	 */
	public void setReqDate(Date reqDate) {
		this.reqDate = reqDate;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public void setReqType(String reqType) {
		this.reqType = reqType;
	}

	public void setReqValue(String reqValue) {
		this.reqValue = reqValue;
	}

	@Override
	public String toString() {
		return "RequestCache [reqId=" + reqId + ", reqType=" + reqType + ", reqValue=" + reqValue + ", reqDate="
				+ reqDate + "]";
	}
	
	

}
