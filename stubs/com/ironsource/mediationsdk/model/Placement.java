// Stand-in for IronSource's placement: where a rewarded video ran and what it rewards.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String placementName;
    private final String rewardName;
    private final int rewardAmount;

    /**
     * No getters here, unlike IronSource's class, which exposes the placement and reward.
     */
    public Placement(String placementName, String rewardName, int rewardAmount) {
        this.placementName = placementName;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }
}
