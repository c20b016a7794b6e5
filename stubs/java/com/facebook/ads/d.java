// Stand-in for the Facebook Audience Network ad listener: loaded, failed, clicked.
package com.facebook.ads;

public interface d {
	void a(a_2 ad);

	void a(a_2 ad, c error);

	void b(a_2 ad);
}
