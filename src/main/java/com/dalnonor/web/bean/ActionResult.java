/*
 * Serializable reply envelope with a success flag, a message and a payload of type T; fields start
 * as false and null and are filled only through the setters, with no checks.
 */
package com.dalnonor.web.bean;

import java.io.Serializable;

/**
 * The server's answer to every request: whether it succeeded, a message and the data asked for.
 */
public class ActionResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean status;

	private String message;

	private T data;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
