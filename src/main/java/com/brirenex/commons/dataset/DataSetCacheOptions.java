package com.brirenex.commons.dataset;

import java.io.Serializable;

/**
 * Options used by the {@link DataSetCache} to cache data sets.
 */
public class DataSetCacheOptions implements Serializable {
    /**
     * A fixed id keeps serialized options readable after compatible changes.
     */
    private static final long serialVersionUID = -188559761906135439L;

    /**
     * Boxed so null means unset. Times are in seconds. Only the time, push and refresh setters
     * return this for chaining.
     */
    private Integer timeToLive;
    private Integer timeToIdle;
    private Boolean push;
    private Boolean refresh;
    /**
     * prefetch and stage start as false but can become null through a setter or accept.
     */
    private Boolean prefetch = false;
    private Integer prefetchMinutes;
    private Boolean stage = false;
    /**
     * Primitives, so both default to false.
     */
    private boolean diagnosed;
    private boolean collected;
    /**
     * Transient, so this key is null after deserialization while the other options survive.
     */
    private transient Object diagnosedStageKey;

    /**
     * Gets whether data has been previously collected.
     * @return true if data has been previously collected
     */
    public boolean isCollected() {
        return collected;
    }

    /**
     * Sets that data has been previously collected.
     * @param collected true if data has been previously collected
     */
    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isDiagnosed() {
        return diagnosed;
    }

    public void setDiagnosed(boolean diagnosed) {
        this.diagnosed = diagnosed;
    }

    public Object getDiagnosedStageKey() {
        return diagnosedStageKey;
    }

    public void setDiagnosedStageKey(Object diagnosedStageKey) {
        this.diagnosedStageKey = diagnosedStageKey;
    }

    /**
     * Gets whether or not to cache the results using a {@link com.brirenex.commons.dataset.DataSetStage}.
     * @return Boolean true to stage
     */
    public Boolean getStage() {
        return stage;
    }

    /**
     * Sets whether or not to cache the results using a {@link com.brirenex.commons.dataset.DataSetStage}.
     * @param stage true to stage, false to not stage
     */
    public void setStage(Boolean stage) {
        this.stage = stage;
    }

    public Boolean getPrefetch() {
        return prefetch;
    }

    public void setPrefetch(Boolean prefetch) {
        this.prefetch = prefetch;
    }

    public Integer getPrefetchMinutes() {
        return prefetchMinutes;
    }

    public void setPrefetchMinutes(Integer prefetchMinutes) {
        this.prefetchMinutes = prefetchMinutes;
    }

    /**
     * Gets the time to live in seconds for this cached DataSet.
     *
     * @return a time to live in seconds for this cached DataSet
     */
    public Integer getTimeToLive() {
        return timeToLive;
    }

    /**
     * Sets the time to live in seconds for this cached DataSet.
     *
     * @param timeToLive a time to live in seconds for this cached DataSet
     * @return this DataSetCacheOptions to chaining convenience
     */
    public DataSetCacheOptions setTimeToLive(Integer timeToLive) {
        this.timeToLive = timeToLive;
        return this;
    }

    /**
     * Gets the time to idle in seconds for this cached DataSet.
     *
     * @return a time to idle in seconds for this cached DataSet
     */
    public Integer getTimeToIdle() {
        return timeToIdle;
    }

    /**
     * Sets the time to idle in seconds for this cached DataSet.
     * @param timeToIdle a time to idle in seconds for this cached DataSet
     * @return this DataSetCacheOptions to chaining convenience
     */
    public DataSetCacheOptions setTimeToIdle(Integer timeToIdle) {
        this.timeToIdle = timeToIdle;
        return this;
    }

    /**
     * Gets whether or not to allow pushing a WorkingDataSet based on an
     * indexable dataset.
     *
     * @return true if allow pushing
     */
    public Boolean getPush() {
        return push;
    }

    /**
     * Gets whether or not to allow pushing a WorkingDataSet based on an
     * indexable dataset.
     * @return true if allow pushing, otherwise false if no push property
     * is set
     */
    public boolean isPush() {
        // Unboxing a null would throw, so null reads as false here. getPush still returns the
        // null.
        return push != null ? push : false;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    /**
     * Gets whether or not to always refresh or reload the cached DataSet.
     * @return true to refresh, otherwise false if no refresh property is set
     */
    public boolean isRefresh() {
        // Same null-as-false rule as isPush.
        return refresh != null ? refresh : false;
    }

    /**
     * Sets whether or not to always refresh or reload the cached DataSet.
     * @param refresh true to refresh, otherwise false
     * @return this DataSetCacheOptions to chaining convenience
     */
    public DataSetCacheOptions setRefresh(Boolean refresh) {
        this.refresh = refresh;
        return this;
    }

    /**
     * To set whether or not to allow pushing a WorkingDataSet based on an
     * indexable dataset.
     * @param push true to allow pushing, otherwise false
     * @return this DataSetCacheOptions to chaining convenience
     */
    public DataSetCacheOptions setPush(Boolean push) {
        this.push = push;
        return this;
    }

    /**
     * Sets options from an source options to this destination options.
     * @param optionsToAccept a source of options to accept
     * @return this DataSetCacheOptions to chaining convenience
     */
    public DataSetCacheOptions accept(DataSetCacheOptions optionsToAccept) {
        // Copies every field, nulls and the transient key included, so this becomes a replica of
        // the source rather than a merge. The source must not be null.
        timeToIdle = optionsToAccept.getTimeToIdle();
        timeToLive = optionsToAccept.getTimeToLive();
        push = optionsToAccept.getPush();
        stage = optionsToAccept.getStage();
        refresh = optionsToAccept.getRefresh();
        prefetchMinutes = optionsToAccept.getPrefetchMinutes();
        prefetch = optionsToAccept.getPrefetch();
        diagnosed = optionsToAccept.isDiagnosed();
        collected = optionsToAccept.isCollected();
        diagnosedStageKey = optionsToAccept.getDiagnosedStageKey();
        return this;
    }
}
