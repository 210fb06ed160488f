package com.brirenex.commons.semantic.staging;

/**
 * Configured limits, in minutes, for the lifetime of staged (cached) data.
 */
public class DataStagingConfig {

    private int minMinutes;
    private int maxMinutes;

    public int getMinMinutes() {
        return minMinutes;
    }

    public void setMinMinutes(int minMinutes) {
        this.minMinutes = minMinutes;
    }

    public int getMaxMinutes() {
        return maxMinutes;
    }

    public void setMaxMinutes(int maxMinutes) {
        this.maxMinutes = maxMinutes;
    }
}
