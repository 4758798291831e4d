/*
 * Carries a command outcome: originator, numeric result code and two message lists. Any message
 * given to addResultMessage is also copied to the UI list when UIWhitelist accepts it. Callers
 * treat a code of 0 as success.
 */
package com.ibm.sp.restservices.tiering;

import java.util.LinkedList;
import java.util.List;

public class APIResult {

	private String originator;
	private int resultCode;
	private List<String> resultMessages;
	private List<String> uiMessages;

	public APIResult(String originator, int resultCode,
		     		 List<String> resultMessages,
		     		 List<String> uiMessages) {
		this.originator = originator;
		this.resultCode = resultCode;
		this.resultMessages = resultMessages;
		this.uiMessages = uiMessages;
	}

	/**
	 * This form starts with empty lists so the add methods work. The other constructor stores the
	 * given lists as they are, so a null list there makes later adds throw.
	 */
	public APIResult() {
		this.resultMessages = new LinkedList<String>();
		this.uiMessages = new LinkedList<String>();
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public List<String> getResultMessages() {
		return resultMessages;
	}

	public void setResultMessages(List<String> resultMessages) {
		this.resultMessages = resultMessages;
	}
	
	public void addResultMessage(String resultMessage) {
		this.resultMessages.add(resultMessage);
		if(UIWhitelist.isMessageWhitelisted(resultMessage)) {
			this.addUiMessage(resultMessage);
		}
	}

	public List<String> getUiMessages() {
		return uiMessages;
	}

	public void setUiMessages(List<String> uiMessages) {
		this.uiMessages = uiMessages;
	}
	
	public void addUiMessage(String resultMessage) {
		this.uiMessages.add(resultMessage);
	}
}
