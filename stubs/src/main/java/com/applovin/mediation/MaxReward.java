// Stand-in for an AppLovin MAX reward, as its listener gets it.
package com.applovin.mediation;

public class MaxReward {
}
