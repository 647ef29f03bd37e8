package com.telleto.vivid.devices.a;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class AirplayMediaAction extends AirplayAction {
	private String url;
	private double position;
	private boolean photo;
	
	public AirplayMediaAction(String url, double position, boolean photo) {
		this.url = url;
		this.position = position;
		this.photo = photo;
		// The transition header is fixed at construction, so only photo actions carry it.
		if(photo) addHeader("X-Apple-Transition", "SlideLeft");
	}
	
	@Override
	public String getMethod() {
		return photo ? "PUT" : "POST";
	}

	@Override
	public String getBody() {
		// position is 0 or a played fraction, e.g. 0.25 gives "Start-Position: 0.250000" in any
		// locale.
		return String.format(Locale.US, "Content-Location: %s\nStart-Position: %f\n", url, position);
	}
	
	@Override
	public String getAction() {
		return photo ? "photo" : "play";
	}
	
	@Override
	public InputStream getInputStream() {
		// A photo is downloaded here and streamed as the body, with Content-Length taken from the
		// source when it gives one. On failure the base action's stream is used.
		if(photo) {
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setUseCaches(true);
				InputStream stream = connection.getInputStream();
				if (connection.getContentLength() >= 0)
					addHeader("Content-Length", connection.getContentLength());
			return stream;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return super.getInputStream();
	}
}
