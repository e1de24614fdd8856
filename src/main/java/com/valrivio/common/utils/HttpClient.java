package com.valrivio.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * 用HttpURLConnection发送multipart/form-data请求
 */
public class HttpClient
{
	private static final String CRLF = "\r\n";

	private final String mUrl;
	/**
	 * One boundary per instance, fixed when the object is created; the Content-Type header and
	 * every part line must use this same value.
	 */
	private final String mBoundary = "----ValrivioBoundary" + System.currentTimeMillis();
	private HttpURLConnection mConnection = null;
	private OutputStream mOutput = null;

	public HttpClient(String url)
	{
		mUrl = url;
	}

	/** 打开POST连接，headers为附加的请求头 */
	public void connectForMultipart(Map<String, String> headers) throws IOException
	{
		mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
		mConnection.setRequestMethod("POST");
		mConnection.setDoInput(true);
		mConnection.setDoOutput(true);
		mConnection.setUseCaches(false);
		mConnection.setConnectTimeout(15000);
		mConnection.setReadTimeout(30000);
		mConnection.setRequestProperty("Connection", "Keep-Alive");
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				mConnection.setRequestProperty(header.getKey(), header.getValue());
		}
		mConnection.connect();
		mOutput = mConnection.getOutputStream();
	}

	/**
	 * Writes one part: the boundary line, its headers, a blank line, the raw bytes, then CRLF. The
	 * type is guessed from the file-name extension and falls back to application/octet-stream.
	 */
	public void addFilePart(String name, String fileName, byte[] data) throws IOException
	{
		String type = URLConnection.guessContentTypeFromName(fileName);
		if (type == null)
			type = "application/octet-stream";
		write("--" + mBoundary + CRLF);
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
		write("Content-Type: " + type + CRLF + CRLF);
		mOutput.write(data);
		write(CRLF);
	}

	public void finishMultipart() throws IOException
	{
		// The closing delimiter ends with "--". The stream is closed here, so no parts can be
		// added afterwards.
		write("--" + mBoundary + "--" + CRLF);
		mOutput.flush();
		mOutput.close();
	}

	/** 读出服务器的回复（UTF-8文本） */
	public String getResponse() throws IOException
	{
		try {
			int code = mConnection.getResponseCode();
			// For status 400 and above the body is read from the error stream. That stream can be
			// null, and then the IOException carries only the code.
			InputStream in = code >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + code);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when reading fails, so each instance serves a single request.
			mConnection.disconnect();
		}
	}

	private void write(String text) throws IOException
	{
		mOutput.write(text.getBytes("UTF-8"));
	}
}
