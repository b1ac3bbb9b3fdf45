/*
 * Uploads queued event batches from a Pipeline by HTTP POST and records the outcome as a Pipeline
 * status. call checks the pipeline, then drain sends batches in peek order, discarding each one
 * that succeeds or fails for good and peeking the next, until one must be retried or none remain.
 * send turns the HTTP result into a retry flag, and openConnection builds the request or returns
 * null when it cannot open one.
 */
package app.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class DataUploader implements Callable<Object> {
	private final Pipeline pipeline;
	private final SSLSocketFactory sslSocketFactory;
	private final String userAgent;
	private final URL endpoint;

	public DataUploader(Pipeline pipeline, URL url, String version, SSLSocketFactory socketFactory) {
		this.pipeline = pipeline;
		this.endpoint = url;
		this.userAgent = String.format("%s/%s (%s; Android %s) DataPipeline/%s (Android Client SDK)",
				new Object[] { System.getProperty("java.vm.name"), System.getProperty("java.vm.version"),
						System.getProperty("os.name"), Build.VERSION.RELEASE, version });
		this.sslSocketFactory = socketFactory;
	}

	@Override
	public final Object call() throws Exception {
		// An empty pipeline is reported as RETRY; EMPTY is used only when the peeked batch is null
		// or holds no events.
		if (this.pipeline.isEmpty()) {
			this.pipeline.setStatus(Pipeline.Status.RETRY);
			return null;
		}
		Batch batch = this.pipeline.peek();
		// A non-null count overrides the event list size: count null with 5 events gives 5, while
		// count 0 with 5 events gives 0 and EMPTY.
		if (batch == null || (batch.count == null ? batch.events.size() : batch.count.intValue()) == 0) {
			this.pipeline.setStatus(Pipeline.Status.EMPTY);
			return null;
		}
		// drain returns true when a batch was left in the pipeline for retry; DONE covers every
		// other way the sending stops.
		this.pipeline.setStatus(drain(batch) ? Pipeline.Status.RETRY : Pipeline.Status.DONE);
		return null;
	}

	private synchronized boolean drain(Batch batch) {
		Batch peek = batch;
		boolean send = false;
		// Stops at the first batch that send marks for retry and leaves it in the pipeline; a null
		// peek or an empty batch ends the loop with false.
		while (!send && peek != null) {
			if ((peek.count == null ? peek.events.size() : peek.count.intValue()) <= 0) {
				break;
			}
			send = send(peek);
			if (!send) {
				this.pipeline.discard(peek);
				peek = this.pipeline.peek();
			}
		}
		return send;
	}

	// Returns true when the batch should be retried later.
	private boolean send(Batch batch) {
		Object[] details;
		boolean retry = false;
		int value = batch.count == null ? batch.events.size() : batch.count.intValue();
		// Batch summary: event count, id and payload size.
		Object[] summary = new Object[3];
		summary[0] = Integer.valueOf(value);
		summary[1] = batch.id;
		summary[2] = Integer.valueOf(batch.getPayload().length);
		HttpURLConnection connection = openConnection(batch);
		if (connection != null) {
			try {
				DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
				dataOutputStream.write(batch.getPayload());
				dataOutputStream.flush();
				dataOutputStream.close();
				value = connection.getResponseCode();
				// Redirects are not followed, so a 3xx lands here too; only 408, 500, 503 and 504
				// keep the batch, while a code such as 400 returns false and the batch is
				// discarded.
				if (value >= 300) {
					if (value == 408 || value == 500
							|| value == 503
							|| value == 504) {
						retry = true;
					}
					// A redirect or an empty error has no error stream.
					if (connection.getErrorStream() != null) {
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(connection.getErrorStream(), "UTF-8"));
						while (bufferedReader.readLine() != null) {
						}
						bufferedReader.close();
					}
					details = new Object[3];
					details[0] = Integer.valueOf(batch.count == null ? batch.events.size() : batch.count.intValue());
					details[1] = batch.id;
					details[2] = Integer.valueOf(batch.getPayload().length);
				} else {
					details = new Object[3];
					details[0] = Integer.valueOf(batch.count == null ? batch.events.size() : batch.count.intValue());
					details[1] = batch.id;
					details[2] = Integer.valueOf(batch.getPayload().length);
				}
				return retry;
			} catch (ProtocolException e) {
				return false;
			} catch (IOException e2) {
				return true;
			} finally {
				connection.disconnect();
			}
		} else {
			// No connection could be opened, so the batch is kept for retry.
			return true;
		}
	}

	private HttpURLConnection openConnection(Batch batch) {
		HttpURLConnection httpURLConnection = null;
		try {
			// Each request carries the current time in milliseconds as a send-timestamp query
			// parameter.
			HttpURLConnection connection = (HttpURLConnection) new URL(this.endpoint.toString()
					+ "?send-timestamp=" + System.currentTimeMillis()).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Content-Encoding", "gzip");
				connection.setRequestProperty("Charset", "utf-8");
				connection.setRequestProperty("Content-Length",
						Integer.toString(batch.getPayload().length));
				connection.setRequestProperty("User-Agent", this.userAgent);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if (this.sslSocketFactory != null && (connection instanceof HttpsURLConnection)) {
					((HttpsURLConnection) connection).setSSLSocketFactory(this.sslSocketFactory);
				}
				return connection;
			} catch (IOException e) {
				return connection;
			}
		} catch (IOException e2) {
			return httpURLConnection;
		}
	}

	public interface Pipeline {

		final class Status {
			protected Status() {
			}
			public static final int DONE = 1;
			public static final int RETRY = 2;
			public static final int EMPTY = 3;
			private static final int[] VALUES = new int[] { 1, 2, 3 };

			public static int[] values() {
				return VALUES.clone();
			}
		}

		boolean isEmpty();

		Batch peek();

		void discard(Batch batch);

		void setStatus(int status);

	}
}
