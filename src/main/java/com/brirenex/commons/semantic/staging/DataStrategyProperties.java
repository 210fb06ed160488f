package com.brirenex.commons.semantic.staging;

/**
 * The limits, in minutes, within which the lifetime of staged (cached) data may be chosen.
 */
public interface DataStrategyProperties {

    int getStagingMinMinutes();

    int getStagingMaxMinutes();
}
