// Stand-in for the Facebook Audience Network ad type: an ad that a listener hears about.
package com.facebook.ads;

/**
 * Empty here; the real interface declares methods such as destroy.
 */
public interface Ad {
}
