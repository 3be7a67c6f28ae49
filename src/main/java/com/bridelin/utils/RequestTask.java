/*
 * Runs off the main thread; only uri[0] is fetched, and any IOException, a malformed URL included,
 * gives null.
 */
package com.bridelin.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/** GETs the URL it is given; the result is the body, or null when there is no answer. */
public class RequestTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... uri) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(uri[0]).openStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				// readLine strips line breaks, so a multi-line body comes back joined into one
				// line.
				body.append(line);
			}
			reader.close();
			return body.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
