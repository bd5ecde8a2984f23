/*
 * Stand-in for basic-http-client's Android client (com.turbomanage.httpclient.android), which no registry serves.
 * The served http-client-java does the HTTP work; this adds only the Android executor: each request runs on a
 * background thread and its callback runs on the main thread.
 */
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

public class AndroidHttpClient extends AsyncHttpClient {

	private static final AsyncRequestExecutorFactory EXECUTOR_FACTORY = new AsyncRequestExecutorFactory() {
		@Override
		public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
			return new AsyncRequestExecutor() {
				@Override
				public void execute(final HttpRequest request) {
					final Handler mainHandler = new Handler(Looper.getMainLooper());
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final HttpResponse response = client.tryMany(request);
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onComplete(response);
									}
								});
							}
							catch (final Exception e) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onError(e);
									}
								});
							}
						}
					}, "AndroidHttpClient").start();
				}
			};
		}
	};

	public AndroidHttpClient(String baseUrl) {
		super(EXECUTOR_FACTORY, baseUrl, new BasicRequestHandler() {
		});
	}
}
