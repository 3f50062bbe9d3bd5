/*
 * Uploads a file to a web application in 512 KiB slices, one multipart POST per slice, and can ask
 * the server to cancel the job. execute reads the FileInputStream given at construction and sends
 * each slice with session fields and a JSON form of SplitImportParams through postData and
 * writeFormData. After each POST it polls with GET callbacks until the server reports that slice
 * processed, and passes each non-empty response body to the progress listener. Cookies start with
 * the session id from Attributes and gain new Set-Cookie values between slices. cancel sends a
 * separate cancel request, and both methods close the file stream in their finally blocks.
 */
package jp.mitenia.sql4g.console.client;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.common.IProgressListener;
import jp.mitenia.soja.LSJson;

public class SplitImport {

	private Attributes attributes;
	/**
	 * Source of the file bytes; execute reads it, and execute and cancel both close it when they
	 * finish.
	 */
	private FileInputStream fileInputStream;
	/**
	 * Multipart boundary shared by the Content-type header and every part postData writes for this
	 * instance; it is the current millis followed by the instance hash code, both as decimal
	 * digits.
	 */
	private String boundary = Long.toString(System.currentTimeMillis()) + Integer.toString(this.hashCode());
	private IProgressListener iProgress;

	public SplitImport(Attributes attributes, FileInputStream fileInputStream, IProgressListener iProgress) throws Exception {
		this.attributes = attributes;
		this.fileInputStream = fileInputStream;
		this.iProgress = iProgress;
	}

	/**
	 * Sends a GET to webappUrl carrying _sbsid, _apid, _method=onJavaAppCancel and _seq when a
	 * sequence is set, logs the status and body, and throws if the status is not 200.
	 */
	public void cancel() throws Exception {
		System.out.println("");
		System.out.println("--- cancel ------------------------------");
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			// ---------------------------------------------------------------
			// Connection cookie
			// ---------------------------------------------------------------
			ArrayList<String> cookies = new ArrayList<String>();
			cookies.add("JSESSIONID=" + attributes.jsessionId);

			String cancelURL = attributes.webappUrl + "?_sbsid=" + attributes.subsessionId;
			cancelURL += "&_apid=" + attributes.actionPageId;
			cancelURL += "&_method=onJavaAppCancel";
			if (attributes.sequence != null) {
				cancelURL += "&_seq=" + attributes.sequence;
			}

			URL url = new URL(cancelURL);

			connection = (HttpURLConnection) url.openConnection();

			// The Cookie header is the list entries joined as they stand; here the list holds only
			// the JSESSIONID entry.
			String cookie = "";
			Iterator<String> ite0 = cookies.iterator();
			while (ite0.hasNext()) {
				cookie += ite0.next();
			}
			connection.setRequestProperty("Cookie", cookie);

			connection.setDoOutput(true);
			connection.setRequestMethod("GET");

			int responseCode = connection.getResponseCode();

			inputStream = connection.getInputStream();

			//レスポンスボディのチェック
			int readCount = 0;
			byte[] currentResponseByte = null;

			// Reads the body one byte at a time and grows the array by one per byte;
			// currentResponseByte stays null when the body is empty, which the null check below
			// relies on.
			while (true) {
				byte[] oneByte = new byte[1];
				readCount = inputStream.read(oneByte, 0, 1);
				if (readCount < 0) {
					break;
				}

				if (currentResponseByte == null) {
					currentResponseByte = oneByte;
				} else {
					byte[] restoreByte = currentResponseByte;
					currentResponseByte = new byte[restoreByte.length + oneByte.length];
					System.arraycopy(restoreByte, 0, currentResponseByte, 0, restoreByte.length);
					System.arraycopy(oneByte, 0, currentResponseByte, restoreByte.length, oneByte.length);
				}
			}

			System.out.println();
			System.out.println(" -> responseCode : " + responseCode);

			if (currentResponseByte != null) {
				System.out.println(" -> response : " + new String(currentResponseByte, "UTF-8"));
			}

			if (responseCode != HttpURLConnection.HTTP_OK) {
				System.out.println("### Complete: POST NG");
				System.out.println("### ResponseCode:"+ responseCode);
				System.out.println("### ResponseMessage:"+ connection.getResponseMessage());
				System.out.println("###### Upload error end");
				throw new Exception("POST ERR (ResponseCode->" + responseCode + ") " + connection.getResponseMessage());
			}

		} finally {
			// Close errors are swallowed so they cannot replace an exception thrown by the
			// request.
			try {
				if (connection != null) {
					connection.disconnect();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception x) {
				//ignore
			}
		}
	}

	/**
	 * Each pass reads up to SIZE bytes, sends them as one POST, then waits until the server has
	 * finished with that slice before reading again. A non-200 status, an error header or four
	 * failed connects throws out of the loop, and the finally block releases the stream and
	 * connection.
	 */
	public void execute() throws Exception {
		// Base pause: 250 ms before every slice after the first and between polls, and 12 times
		// this (3000 ms) when the server flags a commit timeout.
		long threadSleepTime = 250;

		SplitImportParams params = new SplitImportParams();
		params.setAttributes(this.attributes);
		params.isExecComplete = false;
		params.fileName = (String)attributes.get("parentPath");
		params.fileName = (String)attributes.get("fileName");

		URL url = new URL(attributes.webappUrl);
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			final int SIZE = 512*1024;
			byte[] buff = new byte[SIZE];
			int size = buff.length;
			int total = 0;
			int seq = 0;

			ArrayList<String> cookies = new ArrayList<String>();
			cookies.add("JSESSIONID=" + attributes.jsessionId);

			iProgress.notifyProgress("-- Import Start --\n");

			// The loop goes on only while the last read filled the buffer. Example: a
			// 1,200,000-byte file gives slices of 524,288, 524,288 and 151,424 bytes, and the last
			// is marked final; a file of exactly 1,048,576 bytes needs a third pass that reads
			// nothing.
			while (SIZE == size) {
				if (0 < seq) {
					Thread.sleep(threadSleepTime);
				}

				size = this.fileInputStream.read(buff, 0, SIZE);
				// end of stream: send an empty final chunk
				if (size < 0) {
					size = 0;
				}
				// total is the number of bytes read so far and is sent as cumulativeDataSize.
				total += size;

				//伝送データの成形
				if (size < SIZE) {
					// 最大size以下になった場合の処理
					byte[] wk = new byte[size];
					// Shrinking buff makes postData write exactly size bytes and gives
					// individualDataSize the true length; the loop ends after this pass, so the
					// smaller buffer is never read into.
					System.arraycopy(buff, 0, wk, 0, size);
					buff = wk;
					params.isFinal = true;
				}
				else {
					params.isFinal = false;
				}


				connection = (HttpURLConnection) url.openConnection();

				// setting writing to outputStream
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				//Connectionにcookie設定
				if (cookies != null) {
					String cookie = "";
					Iterator<String> ite0 = cookies.iterator();
					while (ite0.hasNext()) {
						cookie += ite0.next();
					}
					connection.setRequestProperty("Cookie", cookie);
				}
				connection.setRequestProperty("Content-type", "multipart/form-data;  boundary=" + this.boundary);

				// connect is tried at most four times with no pause: the fourth failure makes
				// retry 4, which exceeds 3 and rethrows.
				int retry = 0;
				while (true) {
					try {
						connection.connect();
						break;
					}
					catch(Exception x) {
						//retry
						if (3 < ++retry) {
							throw x;
						}
					}
				}

				//送信
				params.splitSequence = seq++;
				params.individualDataSize = buff.length;
				params.cumulativeDataSize = total;

				System.out.println("");
				System.out.println("---------------------------------");
				System.out.println(" Data POST Start : " + params.splitSequence);

				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				// Closing out below ends the request body before the status is read.
				postData(params, out, buff);

				out.flush();
				out.close();

				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					System.out.println("### Complete: POST NG");
					System.out.println("### ResponseCode:"+ responseCode);
					System.out.println("### ResponseMessage:"+ connection.getResponseMessage());
					System.out.println("###### Upload error end");
					throw new Exception("POST ERR (ResponseCode->" + responseCode + ") " + connection.getResponseMessage());
				}

				System.out.println();
				System.out.println(" -> responseCode : " + responseCode);

				inputStream = connection.getInputStream();

				//レスポンスボディのチェック
				int readCount = 0;
				byte[] currentResponseByte = null;

				while (true) {
					byte[] oneByte = new byte[1];
					readCount = inputStream.read(oneByte, 0, 1);
					if (readCount < 0) {
						break;
					}

					if (currentResponseByte == null) {
						currentResponseByte = oneByte;
					} else {
						byte[] restoreByte = currentResponseByte;
						currentResponseByte = new byte[restoreByte.length + oneByte.length];
						System.arraycopy(restoreByte, 0, currentResponseByte, 0, restoreByte.length);
						System.arraycopy(oneByte, 0, currentResponseByte, restoreByte.length, oneByte.length);
					}
				}

				// A header named error whose value is error marks a server-side failure even with
				// status 200, and the body text becomes the exception message.
				String error = connection.getHeaderField("error");
				System.out.println(" -> error : " + error);
				if ("error".equals(error)) {
					if (currentResponseByte != null) {
						String errorMessage = new String(currentResponseByte, "UTF-8");
						throw new Exception(errorMessage);
					}
					else {
						throw new Exception("fatal error occured.");
					}
				}

				System.out.println(" -> isExecComplete : " + connection.getHeaderField("isExecComplete"));

				if (currentResponseByte != null) {
					System.out.println(" -> response : " + new String(currentResponseByte, "UTF-8"));
					iProgress.notifyProgress(new String(currentResponseByte, "UTF-8"));
				}

				// Boolean.valueOf gives true only for the text true, in any case, so a missing
				// isExecComplete header counts as not finished and starts polling.
				Boolean isComplete = Boolean.valueOf(connection.getHeaderField("isExecComplete"));
				if (!isComplete) {
					while(true) {
						if (isComplete) break;
						try {
							// Releases the previous request before the next poll is opened.
							if (connection != null) {
								connection.disconnect();
							}
						} catch (Exception x) {
							x.printStackTrace();
							throw x;
						}

						// The previous response's isCommitTimeout header picks the wait: 3000 ms
						// when it is true, otherwise 250 ms.
						if ("true".equals(connection.getHeaderField("isCommitTimeout"))) {
							System.out.println(" -> wait : " + (threadSleepTime * 12));
							Thread.sleep(threadSleepTime * 12);
						}
						else {
							System.out.println(" -> wait : " + threadSleepTime);
							Thread.sleep(threadSleepTime);
						}

						// Each poll is a GET to webappUrl with the same session fields as the POST
						// and method onJavaAppCallBack, but with no file data.
						String writeURL = attributes.webappUrl + "?_sbsid=" + attributes.subsessionId;
						writeURL += "&_apid=" + attributes.actionPageId;
						writeURL += "&_method=onJavaAppCallBack";
						if (attributes.sequence != null) {
							writeURL += "&_seq=" + attributes.sequence;
						}

						System.out.println("");
						System.out.println("---");
						System.out.println(" Exec Request Start");

						URL writeUrl = new URL(writeURL);
						connection = (HttpURLConnection) writeUrl.openConnection();

						//Connectionにcookie設定
						if (cookies != null) {
							String cookie = "";
							Iterator<String> ite0 = cookies.iterator();
							while (ite0.hasNext()) {
								cookie += ite0.next();
							}
							connection.setRequestProperty("Cookie", cookie);
						}

						connection.setDoOutput(true);
						connection.setRequestMethod("GET");

						responseCode = connection.getResponseCode();

						InputStream waitInputStream = connection.getInputStream();

						//レスポンスボディのチェック
						readCount = 0;
						byte[] waitResponseByte = null;

						while (true) {
							byte[] oneByte = new byte[1];
							readCount = waitInputStream.read(oneByte, 0, 1);
							if (readCount < 0) {
								break;
							}

							if (waitResponseByte == null) {
								waitResponseByte = oneByte;
							} else {
								byte[] restoreByte = waitResponseByte;
								waitResponseByte = new byte[restoreByte.length + oneByte.length];
								System.arraycopy(restoreByte, 0, waitResponseByte, 0, restoreByte.length);
								System.arraycopy(oneByte, 0, waitResponseByte, restoreByte.length, oneByte.length);
							}
						}

						System.out.println();
						System.out.println(" -> responseCode : " + responseCode);

						if (responseCode != HttpURLConnection.HTTP_OK) {
							System.out.println("### Complete: POST NG");
							System.out.println("### ResponseCode:" + responseCode);
							System.out.println("### ResponseMessage:" + connection.getResponseMessage());
							System.out.println("###### Upload error end");
							throw new Exception("POST ERR (ResponseCode->" + responseCode + ") " + connection.getResponseMessage());
						}

						System.out.println(" -> isExecComplete : " + connection.getHeaderField("isExecComplete"));

						if (waitResponseByte != null) {
							System.out.println(" -> response : " + new String(waitResponseByte, "UTF-8"));
							iProgress.notifyProgress(new String(waitResponseByte, "UTF-8"));
						}

						// Polling repeats until a response reports isExecComplete true, with no
						// cap on the number of polls.
						isComplete = Boolean.valueOf(connection.getHeaderField("isExecComplete"));

					} //while
				} //if (!isComplete)

				//cookieのチェック
				Map<String, List<String>> hFields = connection.getHeaderFields();
				// Set-Cookie values from this slice's last response, either the POST or the final
				// poll, are added once each and sent with every later request.
				if (hFields.get("Set-Cookie") != null) {
					List<String> cList = hFields.get("Set-Cookie");
					Iterator<String> ite = cList.iterator();
					while (ite.hasNext()) {
						String cookie = ite.next();
						if (!cookies.contains(cookie)) {
							cookies.add(cookie);
						}
					}
				}

				try {
					connection.disconnect();
				} catch (Exception x) {
					x.printStackTrace();
					throw x;
				}

			} //while

		} finally {
			// Close errors are ignored, so an exception from the loop, not one from cleanup,
			// reaches the caller.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception x) {
				//ignore
			}
		}
	}


	/**
	 * Writes one complete multipart body: _seq when set, then _sbsid, _apid, _method and the JSON
	 * of params under ls_actionPage_APPLICATION_PARAMS, then the slice as a file part named fn,
	 * and the closing boundary. It uses the same method name, onJavaAppCallBack, as the polls.
	 */
	public void postData(SplitImportParams params, DataOutputStream out, byte[] buff) throws Exception  {

		String jsonString = LSJson.serialize(params);

		if (attributes.sequence != null) {
			this.writeFormData(out, "_seq", attributes.sequence, this.boundary);
		}
		this.writeFormData(out, "_sbsid", attributes.subsessionId, this.boundary);
		this.writeFormData(out, "_apid", attributes.actionPageId, this.boundary);
		this.writeFormData(out, "_method", "onJavaAppCallBack", this.boundary);
		this.writeFormData(out, "ls_actionPage_APPLICATION_PARAMS", jsonString, this.boundary);
		out.writeBytes("--" + this.boundary + "\r\n");
		out.writeBytes("Content-Disposition: form-data; ");
		out.writeBytes("name=\"fn\"; ");
		// URL-encoding the name as UTF-8 leaves only ASCII characters, which writeBytes emits one
		// byte each.
		out.writeBytes("filename=\"" + URLEncoder.encode(params.fileName, "UTF-8") + "\"" + "\r\n");
		out.writeBytes("Content-Type: application/octet-stream" + "\r\n");
		out.writeBytes("\r\n");
		out.write(buff);
		out.writeBytes("\r\n");
		out.writeBytes("--" + boundary + "--");
	}


	/**
	 * Writes one text part. A null name or value writes nothing, so absent attributes are left out
	 * of the form, and the value is written without encoding.
	 */
	private void writeFormData(DataOutputStream out, String name, String value, String boundary) throws IOException {
		if (name == null || value == null) return;
		out.writeBytes("--" + boundary + "\r\n");
		out.writeBytes("Content-Disposition: form-data; ");
		out.writeBytes("name=\"" + URLEncoder.encode(name, "UTF-8") + "\"" + "\r\n");
		out.writeBytes("\r\n");
		out.writeBytes(value);
		out.writeBytes("\r\n");
	}

}
