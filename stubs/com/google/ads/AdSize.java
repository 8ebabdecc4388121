// Stand-in for AdMob's banner size (the ad service is not on these machines).
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
