// Stand-in for an AppLovin MAX ad, as its listener gets it.
package com.applovin.mediation;

public class MaxAd {
}
