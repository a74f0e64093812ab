package com.garmedor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP requests to the remote files, licence, feedback and update addresses. */
public final class RemoteUtil {
	/**
	 * @param body sent when not null
	 * @return the answer's body; an IOException carries the answer of a refused request
	 */
	public static String request(String url, String method, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = con.getResponseCode();
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code >= 400) throw new IOException(answer.isEmpty() ? "HTTP " + code : answer.trim());
			return answer;
		}
	}

	private RemoteUtil() {
	}
}
