/*
 * Base for tests that need HTTP: before each test it starts WebStandIn on the proxy port over a
 * fresh temporary site folder holding a thumbnail and one video page, and after each test it stops
 * it.
 */
package com.alsavel.videodownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.WebStandIn;

/** Tests against the web stand-in: a site folder with a thumbnail and a page of two videos. */
public abstract class WebTest {
	/**
	 * WebStandIn's link server reads this page as a Thumbnail link from og:image plus "MP4 720p"
	 * and "3GP 240p" from the two sources; the bare video tag has no src and adds nothing.
	 */
	static final String PAGE = "<html><head><meta property=\"og:image\" content=\"http://cdn.example.com/thumb.png\">"
			+ "</head><body><video><source src=\"http://cdn.example.com/v/clip-720.mp4\" label=\"720p\">"
			+ "<source src=\"http://cdn.example.com/v/clip-240.3gp\" label=\"240p\"></video></body></html>";

	@Rule
	public TemporaryFolder sites = new TemporaryFolder();
	WebStandIn web;
	MainActivity activity;

	@Before
	public void startWebStandIn() throws Exception {
		web = WebStandIn.startOnProxyPort(sites.getRoot());
		AppHost.image(sites.getRoot(), "cdn.example.com/thumb.png");
		AppHost.site(sites.getRoot(), "www.vimeo.com/123", PAGE);
	}

	@After
	public void stopWebStandIn() {
		// Stopping frees the port, so the next test's server can bind it again.
		web.stop();
	}
}
