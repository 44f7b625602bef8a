/*
 * Every instance sends through one static AsyncHttpClient, while each instance keeps its own user
 * id and session id for callers to read. get and post wrap the caller's handler in a proxy that
 * forwards every call to it. The handler is also kept in a shared set until its request finishes.
 */
package com.dalnonor.wish.http;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the managers: sends their requests through one shared AsyncHttpClient and keeps the
 * user id and session id they send.
 */
public class WishHttpClient {
	/**
	 * Static, so settings changed on it affect the requests of every instance.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * loopj 1.4.4 reaches a handler from its looper only through a weak reference, so a handler
	 * nothing else holds may be collected before its answer is handled. Each one is held here
	 * until its finish message has been handled on the main looper.
	 */
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	private String userId;
	private String sessionId;

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(url, params, held(responseHandler));
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(url, params, held(responseHandler));
	}

	private static ResponseHandlerInterface held(final AsyncHttpResponseHandler handler) {
		// Added before the request starts, so the handler is held from the first callback on.
		pending.add(handler);
		return (ResponseHandlerInterface) Proxy.newProxyInstance(ResponseHandlerInterface.class.getClassLoader(),
				new Class<?>[] {ResponseHandlerInterface.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							// Each ResponseHandlerInterface method goes to the real handler, so
							// the handler behaves as if unwrapped.
							return method.invoke(handler, args);
						} catch (InvocationTargetException e) {
							// Rethrows the handler's own exception instead of the reflection
							// wrapper, so the caller sees what the handler threw.
							throw e.getCause();
						} finally {
							// The removal sits in finally, so it is queued even if
							// sendFinishMessage threw. Posting it to the main looper places it
							// after any messages already queued there.
							if (method.getName().equals("sendFinishMessage")) {
								new Handler(Looper.getMainLooper()).post(() -> pending.remove(handler));
							}
						}
					}
				});
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
