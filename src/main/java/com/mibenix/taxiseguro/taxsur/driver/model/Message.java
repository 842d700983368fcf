/*
 * Plain holder for one chat message: the sender's name, the text, a flag marking the device user's
 * own messages, and a creation Date. The constructor takes the date as a string and converts it
 * once through Utils.string2Date, so the stored Date is whatever that helper returns for the given
 * text.
 */
package com.mibenix.taxiseguro.taxsur.driver.model;

import com.mibenix.taxiseguro.taxsur.driver.library.Utils;

import java.util.Date;

public class Message {

    private String fromName;
    private String message;
    private boolean isSelf;
	private Date createdAt;
	

    /**
     * The date conversion happens here, at construction only, so later reads of getCreatedAt never
     * re-parse; setCreatedAt replaces the value directly.
     */
    public Message(String fromName, String message, boolean isSelf, String dateString) {
        this.fromName = fromName;
        this.message = message;
        this.isSelf = isSelf;
        this.createdAt = Utils.string2Date (dateString);
    }
    
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public String getFromName() {
        return fromName;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setCreatedAt(Date dCreatedAt) {
		this.createdAt = dCreatedAt;
	}

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
    
    /**
     * Writes the same field as setSelf, so either setter may be used.
     */
    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }
    
}
