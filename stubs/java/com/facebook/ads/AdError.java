// Stand-in for the Facebook Audience Network ad error.
package com.facebook.ads;

/**
 * Empty here; the real class carries an error code and message.
 */
public class AdError {
}
