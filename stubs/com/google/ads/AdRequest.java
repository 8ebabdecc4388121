// Stand-in for AdMob's ad request (the ad service is not on these machines).
package com.google.ads;

public class AdRequest {
}
