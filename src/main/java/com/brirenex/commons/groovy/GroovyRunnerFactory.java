/*
 * Evaluates Groovy scripts through a fresh GroovyRunner per call and, as a Spring bean, manages
 * what generated script classes leave behind. Generated classes are named with the JRS_GenColumn
 * or JRS_Script prefix plus a number from two static counters, which wrap back to 1 at configured
 * bounds. Each wrap closes a timing cycle, and ClassInfoCleanerStatus reports the statistics of
 * those cycles. ClassInfoCleaner uses reflection on Groovy's ClassInfo internals to delete the
 * cache entry of a finished class, along with entries whose number lies in the region the counter
 * reaches next. Column classes are also queued for a delayed java.beans Introspector flush on a
 * daemon thread.
 */
package com.brirenex.commons.groovy;

import groovy.lang.GroovySystem;
import groovy.lang.Script;

import java.beans.Introspector;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.reflection.ClassInfo;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implements InitializingBean so Spring runs afterPropertiesSet once the setters have been
 * applied; the inner classes are non-static and read this instance's settings, flags and counters
 * directly.
 */
public class GroovyRunnerFactory implements ScriptRunnerFactory, Serializable, InitializingBean {
  /**
   * Filled by the static block below; checkGroovyVersion and remove_single_classInfo_byName only
   * log a warning, and carry on, when the running Groovy version is missing from this set.
   */
  public static Set<String> testedGroovyVersions;
  public static String testedGroovyVersionsAsString;
  /**
   * Builds the set and, as a side effect, the bracketed display text, e.g. "[2.4.3, 2.4.5]"; the
   * text field has no initializer, so the value assigned here during class initialization is not
   * overwritten afterwards.
   */
  private static Set<String> loadTestedGroovyVersions() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    Set<String> vSet = new HashSet<String>();
    String v = "2.4.3";
    vSet.add(v);
    sb.append(v).append(", ");
    v = "2.4.5";
    vSet.add(v);
    sb.append(v);
    sb.append("]");
    testedGroovyVersionsAsString = sb.toString();
    return vSet;
  }
  static {
    testedGroovyVersions = loadTestedGroovyVersions();
  }

  /**
   * Class-name prefixes that separate generated column classes from generated script classes; the
   * cleaner chooses the sequence counter, bound and deletion counter for a name by which of these
   * it starts with.
   */
  public static final String JRS_GENCOLUMN_PREFIX = "JRS_GenColumn";
  public static final String JRS_SCRIPT_PREFIX = "JRS_Script";

  // Initialized to 0 and incremented before use, so 0 is never issued as a sequence number.
  private static AtomicInteger jrs_groovy_genColumn_sequence_number = new AtomicInteger(0);
  /**
   * Script counterpart, issued from 1 up to the unique-script-key limit minus one, and read
   * without locking by the cleaner to find the current region.
   */
  private static AtomicInteger jrs_groovy_script_sequence_number = new AtomicInteger(0);

  private static final Logger groovyLog = LogManager.getLogger(GroovyRunnerFactory.class);
  /**
   * When true, the debug recount inside remove_ClassInfo also logs non-generated class names, not
   * only the names starting with JRS.
   */
  public static boolean PRINT_FULL_CLASSINFO_LISTS = false;

  /**
   * Name-to-value map consulted first by resolveProperty; the binder list is only searched when
   * this map has no entry for the name.
   */
  private Map<String, Object> defaultBindings;
  private List<ScriptRunnerFactory.Binder> binderList;
  private List<String> importStars;
  private GroovyCustomizerFactory groovyCustomizerFactory;
  private GroovySpringyLoader springyLoader;
  private String baseScriptClass;
  /**
   * Assigned only by afterPropertiesSet when baseScriptClass is configured; otherwise it stays
   * null.
   */
  private Class<groovy.lang.Script> scriptClass;
  private String sourceEncoding = "UTF-8";

  /**
   * Shared by both postProcessGroovyClass overloads: the first caller sets it under the cleaner's
   * lock, and other callers return at once instead of waiting, so the two overloads never run
   * removals concurrently and overlapping requests are dropped.
   */
  private volatile boolean cleanerBusy = false;
  public ClassInfoCleaner classInfoCleaner;

  // we'll save some success/failures statistics here
  ClassInfoCleanerStatus classInfoCleanerStatus;

  /**
   * Master switch: when false, both postProcessGroovyClass overloads return before touching any
   * ClassInfo.
   */
  private boolean groovyRemoveUsedClassInfos = true;
  /**
   * Number of completed counter wraps after which the statistics are printed and the cycle count
   * and total time restart.
   */
  public int genColumnMaxCycles = 100;
  public int scriptMaxCycles = 100;
  /**
   * Bound of the GenColumn counter and base of its three-way region split: with 3900, numbers run
   * from 1 to 3899 and each region spans 1300.
   */
  private int groovyUsedGenColumnClassInfoTotalSetSize = 3900; // size of total GenColumn set
  private boolean groovyReuseGeneratedShellScripts = true;
  /**
   * Also the bound of the script counter and of its regions, e.g. 3600 gives numbers 1 to 3599 in
   * regions of 1200.
   */
  private int groovyShellScriptCacheMaxNumberOfUniqueScriptKeys = 3600;
  private int groovyShellScriptCacheMaxNumberPerUniqueScriptKey = 100;

  protected GroovyTopLevelShellScriptPool shellScriptPool;

  // mutable work variables
  public volatile int cumulativeGenColumnClassInfoDeletionCount;
  /**
   * Running totals of removed ClassInfo entries, targeted or orphaned, split by prefix; only
   * ClassInfoCleaner.resetCounters sets them back to zero.
   */
  public volatile int cumulativeScriptClassInfoDeletionCount;
  /**
   * Set to -1 by resetAllDiagnosticFlagsAndCountersAndPools and otherwise read and written only
   * through its accessors.
   */
  int delayShellScriptPoolPutSeconds = 0;
  String forcedScriptText;  // used to intercept and replace the script text
  boolean printStatsToSystemErr = false;

  /**
   * Delay before a queued generated class is flushed from the Introspector; each
   * GeneratedClassFlush captures it when it is created.
   */
  private int introspectDelayMs = 5000;
  private Timer introspectTimer;
  /**
   * DelayQueue of pending Introspector flushes, filled by removeClassInfosForColumn and drained by
   * IntrospectorCleaner.
   */
  private BlockingQueue<GeneratedClassFlush> introspectFlushQueue;

  /**
   * startMaintenanceTasks runs first so the queue exists before its consumer thread starts; the
   * shell pool is created last and receives this factory only after the cleaner and status objects
   * exist.
   */
  public GroovyRunnerFactory() {
    startMaintenanceTasks();
    classInfoCleaner = new ClassInfoCleaner();

    // we'll save some success/failures statistics here
    classInfoCleanerStatus = new ClassInfoCleanerStatus();

    GroovyTopLevelShellScriptPool s = new GroovyTopLevelShellScriptPool(this);
    shellScriptPool = s;
  }

  /**
   * The base class is loaded and initialized through the springy loader's Groovy class loader, so
   * springyLoader must be set whenever baseScriptClass is. Any Throwable, including a linkage
   * error, is logged and rethrown as RuntimeException, which fails bean creation.
   */
  public void afterPropertiesSet() throws Exception {
    if (baseScriptClass != null) {
      try {
        scriptClass = (Class<groovy.lang.Script>) Class.forName(baseScriptClass,
                true, springyLoader.getGroovyClassLoader());
      } catch (Throwable e) {
        groovyLog.error("failed to load script base class '" + baseScriptClass + "'", e);
        throw new RuntimeException("failed to load script base class '" + baseScriptClass + "'", e);
      }
    }
  }

  /**
   * Returns printStats' report, or its instruction text when neither debug logging for the status
   * logger nor printStatsToSystemErr is on.
   */
  public String getCleanerInfoStats() {
    // pass prefix of string to know if we are dealing with JRS_GenColumn or JRS_Script.
    return classInfoCleanerStatus.printStats(JRS_GENCOLUMN_PREFIX);
  }

  public void setPrintStatsToSystemErr(boolean b) {
    printStatsToSystemErr = b;
  }

  public GroovyTopLevelShellScriptPool getShellScriptPool() {
    return shellScriptPool;
  }

  /**
   * Issues the next GenColumn number. Below the bound the incremented value is returned directly;
   * reaching the bound resets the counter to 1 and closes a cycle. Example with bound 3900: after
   * 3899 the increment yields 3900, so the counter is set to 1 and 1 is returned.
   */
  public synchronized int nextGroovyGenColumnSequenceNumber() {
    int nextInt = jrs_groovy_genColumn_sequence_number.addAndGet(1);
    if (nextInt < groovyUsedGenColumnClassInfoTotalSetSize) {
      return nextInt;
    }

    // reset to beginning of sequence numbers
    nextInt = 1;
    jrs_groovy_genColumn_sequence_number.set(nextInt);
    /* ============================================================================
       gather statistics
       ============================================================================ */
    if (classInfoCleaner.genColumnCleaningCycleStartTime != 0) {
      // ignore the first time through
      classInfoCleaner.genColumnCleaningCycleEndTime = System.currentTimeMillis();
      // Elapsed time since the previous wrap, e.g. a start of 1000 ms and an end of 61000 ms give
      // 60000 ms for this cycle.
      long elapsedTime = classInfoCleaner.genColumnCleaningCycleEndTime - classInfoCleaner.genColumnCleaningCycleStartTime;
      classInfoCleaner.currentGenColumnClassInfoCycleCount++;
      classInfoCleaner.prevGenColumnClassInfoCycleCount = classInfoCleaner.currentGenColumnClassInfoCycleCount;

      classInfoCleaner.genColumnCleaningCycleTotalTime += elapsedTime;
      classInfoCleaner.prevGenColumnCleaningCycleTotalTime = classInfoCleaner.genColumnCleaningCycleTotalTime;
      if (classInfoCleaner.currentGenColumnClassInfoCycleCount > 0) {
        // Average per cycle so far: a total of 180000 ms over 3 cycles gives 60000 ms.
        classInfoCleaner.prevAverageGenColumnCleaningCycleTime = classInfoCleaner.genColumnCleaningCycleTotalTime / classInfoCleaner.currentGenColumnClassInfoCycleCount;
      } else {
        classInfoCleaner.prevAverageGenColumnCleaningCycleTime = -1;
      }
      classInfoCleaner.prevGenColumnCleaningCycleTotalTime = classInfoCleaner.genColumnCleaningCycleTotalTime;
      classInfoCleaner.genColumnCleaningCycleStartTime = classInfoCleaner.genColumnCleaningCycleEndTime;

      // Once more than genColumnMaxCycles wraps have accumulated, the report is emitted and the
      // count and total restart, so the next average covers a fresh period.
      if (classInfoCleaner.currentGenColumnClassInfoCycleCount > genColumnMaxCycles) {
        classInfoCleanerStatus.printStats(JRS_GENCOLUMN_PREFIX);
        classInfoCleaner.currentGenColumnClassInfoCycleCount = 0;
        classInfoCleaner.genColumnCleaningCycleTotalTime = 0;
      }
    }
    /* ============================================================================
       gather statistics
       ============================================================================ */

    // start the elapsed time clock for the next cycle
    classInfoCleaner.genColumnCleaningCycleStartTime = System.currentTimeMillis();

    return nextInt;
  }

  /**
   * Same wrap scheme as the GenColumn sequence, bounded by the unique-script-key limit, with the
   * shell pool's statistics also captured at each wrap.
   */
  public synchronized int nextGroovyScriptSequenceNumber() {
    int nextInt = jrs_groovy_script_sequence_number.addAndGet(1);
    if (nextInt < groovyShellScriptCacheMaxNumberOfUniqueScriptKeys) {
      return nextInt;
    }

    // reset to beginning of sequence numbers
    nextInt = 1;
    jrs_groovy_script_sequence_number.set(nextInt);
    /* ============================================================================
       gather statistics
       ============================================================================ */
    if (classInfoCleaner.scriptCleaningCycleStartTime != 0) {
      classInfoCleaner.scriptCleaningCycleEndTime = System.currentTimeMillis();
      classInfoCleaner.currentScriptClassInfoCycleCount++;
      classInfoCleaner.prevScriptClassInfoCycleCount = classInfoCleaner.currentScriptClassInfoCycleCount;
      long elapsedTime = classInfoCleaner.scriptCleaningCycleEndTime - classInfoCleaner.scriptCleaningCycleStartTime;

      classInfoCleaner.scriptCleaningCycleTotalTime += elapsedTime;
      classInfoCleaner.prevScriptCleaningCycleTotalTime = classInfoCleaner.scriptCleaningCycleTotalTime;
      if (classInfoCleaner.currentScriptClassInfoCycleCount > 0) {
        // The average uses the total just updated, e.g. 90000 ms over 3 cycles gives 30000 ms.
        classInfoCleaner.prevAverageScriptCleaningCycleTime = classInfoCleaner.prevScriptCleaningCycleTotalTime / classInfoCleaner.currentScriptClassInfoCycleCount;
      } else {
        classInfoCleaner.prevAverageScriptCleaningCycleTime = -1;
      }

      // these get emitted by ClassInfoCleanerStatus.printStats()
      classInfoCleaner.uniqueScriptKeyCount = shellScriptPool.uniqueScriptKeyCount();
      classInfoCleaner.prevAveragePercentPooledShellSpaceUsed = shellScriptPool.averagePercentPooledShellSpaceUsed();
      classInfoCleaner.prevScriptCacheCalls = shellScriptPool.getCacheCalls();
      classInfoCleaner.prevScriptCacheHits = shellScriptPool.getCacheHits();
      classInfoCleaner.prevScriptCacheMisses = shellScriptPool.getCacheMisses();

      classInfoCleaner.scriptCleaningCycleStartTime = classInfoCleaner.scriptCleaningCycleEndTime;

      if (classInfoCleaner.currentScriptClassInfoCycleCount > scriptMaxCycles) {
        classInfoCleanerStatus.printStats(JRS_SCRIPT_PREFIX);
        classInfoCleaner.currentScriptClassInfoCycleCount = 0;
        classInfoCleaner.scriptCleaningCycleTotalTime = 0;
        shellScriptPool.resetStats();  // to get just the deltas for the current cycle
      }
    }
    /* ============================================================================
       gather statistics
       ============================================================================ */
    // start the elapsed time clock for the next cycle
    classInfoCleaner.scriptCleaningCycleStartTime = System.currentTimeMillis();

    return nextInt;
  }

  /**
   * Returns a fixed marker text instead of a generated name; in this class, generated names are
   * read from the shells themselves, as putJRS_GroovyShell does.
   */
  public String getGeneratedScriptName() {
    return "INVALID CALL FROM GroovyRunnerFactory";
  }

  /**
   * A shell obtained here gets its ClassInfo cleanup when it is first handed back through
   * putJRS_GroovyShell.
   */
  public JRS_GroovyShell getJRS_GroovyShell(String script) {
    return shellScriptPool.getShell(script);
  }

  // used to return entries to the pool.
  public void putJRS_GroovyShell(JRS_GroovyShell jrs_groovyShell) {
    // The shell goes back to the pool first; only on its first return, while isPooled is false, is
    // it marked and its generated class's ClassInfo removed, so repeated returns of a reused shell
    // do not rescan the ClassInfo set.
    shellScriptPool.putShell(jrs_groovyShell);
    if (!jrs_groovyShell.isPooled()) {
      jrs_groovyShell.setPooled(true);
      String groovyClassName = jrs_groovyShell.getGeneratedScriptName();
      classInfoCleaner.postProcessGroovyClass(groovyClassName);
    }
  }

  @Override
  public Object evaluate(String script) {
    groovyLog.debug("      evaluate(script)  script='" + script + "'");
    return evaluate(script, null);
  }

  @Override
  public Object evaluate(String script, Map<String, Object> thisCallBindings) {
    return evaluate(script, false, thisCallBindings);
  }

  /**
   * Differs from the plain two-argument evaluate only in the trusted flag handed to the runner.
   */
  @Override
  public Object evaluateTrusted(String script, Map<String, Object> thisCallBindings) {
    return evaluate(script, true, thisCallBindings);
  }

  /**
   * Each call builds a new GroovyRunner bound to this factory through getScriptRunner, so no
   * runner object is shared between evaluations.
   */
  public Object evaluate(String script, boolean trusted, Map<String, Object> thisCallBindings) {
    GroovyRunner scriptRunner = (GroovyRunner) getScriptRunner();
    Object obj = scriptRunner.evaluate(script, trusted, thisCallBindings);
    String objString = null;
    if (obj instanceof String) {
      objString = (String) obj;
    }
    // The message is only built when debug is on; String results are appended in full, and other
    // results show only their class name.
    if (groovyLog.isDebugEnabled()) {
      String msg = ( obj == null) ? "null" : "object class=" + obj.getClass().getName() + "  " + (objString != null ? objString : "");
      groovyLog.debug("    evaluate(script, callBindings)  script='" + script + "',  evaluate returns "+msg);
    }
    return obj;
  }

  /**
   * Default bindings take precedence over binders, and among the binders the first whose name
   * equals propName wins. The result is null both when nothing matches and when a default binding
   * holds null.
   */
  public Object resolveProperty(String propName) {
    if (getDefaultBindings() != null && getDefaultBindings().containsKey(propName)) {
      return getDefaultBindings().get(propName);
    }
    if (getBinderList() != null) {
      for (ScriptRunnerFactory.Binder binder : getBinderList()) {
        if (binder.getName().equals(propName)) {
          return binder.getValue();
        }
      }
    }
    return null;
  }

  public boolean getGroovyRemoveUsedClassInfos() {
    return groovyRemoveUsedClassInfos;
  }

  public void setGroovyRemoveUsedClassInfos(boolean b) {
    groovyRemoveUsedClassInfos = b;
  }

  public int getGroovyUsedGenColumnClassInfoTotalSetSize() {
    return groovyUsedGenColumnClassInfoTotalSetSize;
  }

  /**
   * Zero or negative input is replaced by 3000, e.g. -5 stores 3000.
   */
  public void setGroovyUsedGenColumnClassInfoTotalSetSize(int i) {
    groovyUsedGenColumnClassInfoTotalSetSize = i;
    if (groovyUsedGenColumnClassInfoTotalSetSize <= 0) {  // invalid value
      groovyUsedGenColumnClassInfoTotalSetSize = 3000; // sensible default
    }
  }

  public boolean getGroovyReuseGeneratedShellScripts() {
    return groovyReuseGeneratedShellScripts;
  }

  public void setGroovyReuseGeneratedShellScripts(boolean b) {
    groovyReuseGeneratedShellScripts = b;
  }

  public int getGroovyShellScriptCacheMaxNumberOfUniqueScriptKeys() {
    return groovyShellScriptCacheMaxNumberOfUniqueScriptKeys;
  }

  /**
   * Changing this also moves the point where the script counter wraps and the size of the script
   * regions used by the cleaner.
   */
  public void setGroovyShellScriptCacheMaxNumberOfUniqueScriptKeys(int i) {
    groovyShellScriptCacheMaxNumberOfUniqueScriptKeys = i;
  }

  public int getGroovyShellScriptCacheMaxNumberPerUniqueScriptKey() {
    return groovyShellScriptCacheMaxNumberPerUniqueScriptKey;
  }

  public void setGroovyShellScriptCacheMaxNumberPerUniqueScriptKey(int i) {
    groovyShellScriptCacheMaxNumberPerUniqueScriptKey = i;
  }

  public int getColumnMaxCycles() {
    return genColumnMaxCycles;
  }

  public void setGenColumnMaxCycles(int i) {
    genColumnMaxCycles = i;
  }

  public int getScriptMaxCycles() {
    return scriptMaxCycles;
  }

  public void setScriptMaxCycles(int i) {
    scriptMaxCycles = i;
  }

  @Override
  public List<ScriptRunnerFactory.Binder> getBinderList() {
    return binderList;
  }

  @Override
  public void setBinderList(List<ScriptRunnerFactory.Binder> binderList) {
    this.binderList = binderList;
  }

  @Override
  public Map<String, Object> getDefaultBindings() {
    return defaultBindings;
  }

  @Override
  public void setDefaultBindings(Map<String, Object> defaultBindings) {
    this.defaultBindings = defaultBindings;
  }

  /**
   * Returns a new runner on every call; evaluate casts the result to GroovyRunner.
   */
  @Override
  public ScriptRunner getScriptRunner() {
    return new GroovyRunner(this);
  }

  public String getSourceEncoding() {
    return sourceEncoding;
  }

  public void setSourceEncoding(String encoding) {
    sourceEncoding = encoding;
  }

  public void setImportStars(List<String> importStars) {
    this.importStars = importStars;
  }

  public List<String> getImportStars() {
    return importStars;
  }

  /**
   * "NO_MATCH" starts with neither prefix, so no entry is targeted; the scan still counts entries
   * and removes generated orphans that lie in the next region.
   */
  public void postProcessGroovyClass() {
    postProcessGroovyClass("NO_MATCH");
  }

  public void postProcessGroovyClass(GroovyColumn columnInstance) {
    classInfoCleaner.postProcessGroovyClass(columnInstance);
  }

  public void postProcessGroovyClass(String groovyClassName) {
    classInfoCleaner.postProcessGroovyClass(groovyClassName);
  }

  public int getPoolUsedSizeForScriptKey(String scriptKey) {
    return shellScriptPool.getPoolUsedSizeForScriptKey(scriptKey);
  }

  /**
   * Rescans every ClassInfo and refreshes the per-kind counts that the getters below return.
   */
  public void computeAndSetCurrentIterationClassInfoCounts(String caller) {
    classInfoCleaner.setCurrentIterationClassInfoCounts(caller);
  }

  public int getCurrentIterationClassInfoTotalCounts() {
    return classInfoCleaner.currentIterationClassInfoCount;
  }

  public int getCurrentIterationClassInfoGenColumnCounts() {
    return classInfoCleaner.currentIterationGenColumnClassInfoCount;
  }

  public int getClassInfoGenColumnCumulativeDeletionCounts() {
    return cumulativeGenColumnClassInfoDeletionCount;
  }

  public int getClassInfoScriptCumulativeDeletionCounts() {
    return cumulativeScriptClassInfoDeletionCount;
  }

  public int getCurrentIterationClassInfoNonJRSCounts() {
    return classInfoCleaner.currentIterationNonJasperSoftClassInfoCount;
  }

  public int getCurrentIterationClassInfoScriptCounts() {
    return classInfoCleaner.currentIterationScriptClassInfoCount;
  }

  /**
   * Clears the diagnostics: no forced script text, a delay of -1, the cleaner's cycle, scan and
   * cumulative deletion counters zeroed, and the shell pool emptied.
   */
  public void resetAllDiagnosticFlagsAndCountersAndPools() {
    setForcedScriptText(null);
    setDelayShellScriptPoolPutSeconds(-1);
    classInfoCleaner.resetCounters();

    shellScriptPool.clear();
  }

  public String getForcedScriptText() {
    return forcedScriptText;
  }

  public void setForcedScriptText(String s) {
    forcedScriptText = s;
  }

  public void setDelayShellScriptPoolPutSeconds(int i) {
    delayShellScriptPoolPutSeconds = i;
  }

  public int getDelayShellScriptPoolPutSeconds() {
    return delayShellScriptPoolPutSeconds;
  }

  /**
   * The queue is assigned before the thread starts because IntrospectorCleaner reads it; the
   * thread is a daemon so that its endless loop does not keep the JVM alive.
   */
  private void startMaintenanceTasks() {
    introspectFlushQueue = new DelayQueue<GeneratedClassFlush>();
    Thread icThread = new Thread(new IntrospectorCleaner());
    icThread.setDaemon(true);
    icThread.start();
  }

  public GroovyCustomizerFactory getGroovyCustomizerFactory() {
    return groovyCustomizerFactory;
  }

  public void setGroovyCustomizerFactory(GroovyCustomizerFactory groovyCustomizationFactory) {
    this.groovyCustomizerFactory = groovyCustomizationFactory;
  }

  public GroovySpringyLoader getSpringyLoader() {
    return springyLoader;
  }

  public void setSpringyLoader(GroovySpringyLoader springyLoader) {
    this.springyLoader = springyLoader;
  }

  public String getBaseScriptClass() {
    return baseScriptClass;
  }
  public void setBaseScriptClass(String baseScriptClass) {
    this.baseScriptClass = baseScriptClass;
  }
  public Class<groovy.lang.Script> getScriptClass() {
    return scriptClass;
  }

  /*
   ========================================================================================================
   inner classes
   ========================================================================================================
  */

  public class ClassInfoCleaner {

    /**
     * Per-kind cycle statistics written by the two sequence methods at each wrap and read by
     * printStats; GenColumn fields come first and the script fields follow.
     */
    public int currentGenColumnClassInfoCycleCount = 0;
    public long genColumnCleaningCycleStartTime;
    public long genColumnCleaningCycleEndTime;
    public long genColumnCleaningCycleTotalTime;
    public int genColumnCleaningCycleCount;
    public long prevGenColumnCleaningCycleTotalTime;
    public int prevGenColumnClassInfoCycleCount;
    public long prevAverageGenColumnCleaningCycleTime;

    public int currentScriptClassInfoCycleCount = 0;
    public long scriptCleaningCycleStartTime;
    public long scriptCleaningCycleEndTime;
    public long scriptCleaningCycleTotalTime;
    public int scriptCleaningCycleCount;
    public long prevScriptCleaningCycleTotalTime;
    public int prevScriptClassInfoCycleCount;
    public long prevAverageScriptCleaningCycleTime;
    public int uniqueScriptKeyCount;
    public float prevAveragePercentPooledShellSpaceUsed;
    public int prevScriptCacheCalls;
    public int prevScriptCacheHits;
    public int prevScriptCacheMisses;

    /**
     * Results of the latest ClassInfo scan, overwritten by setCurrentIterationClassInfoCounts and,
     * apart from the caller name, by remove_single_classInfo_byName.
     */
    public String currentIterationClassCaller;
    public int currentIterationClassInfoCount;
    public int currentIterationGenColumnClassInfoCount;
    public int currentIterationScriptClassInfoCount;
    public int currentIterationNonJasperSoftClassInfoCount;
    /**
     * Start of the period shown in the report; only resetCounters sets it, so until then it is 0.
     */
    long counterStartTimeMillis;
    public Map<String, Integer> nonJRSPackageCounts;

    /**
     * Counts completed column cleanups; when the count passes maxCallCountForFlushAll (2500), the
     * whole Introspector cache is flushed and the count restarts, so the 2501st cleanup triggers
     * the flush.
     */
    int callCount;
    int maxCallCountForFlushAll = 2500;

    /**
     * Returns at once when removal is disabled or when another cleanup holds the busy flag.
     * Removal errors are swallowed, and the flag is cleared in finally, so a failure never leaves
     * the cleaner locked out.
     */
    protected void postProcessGroovyClass(GroovyColumn columnInstance) {
      if (!getGroovyRemoveUsedClassInfos()) {
        return;
      }
      // The lock is this cleaner object, shared by both overloads, which makes the check and the
      // set of the flag one step.
      synchronized(this) {
        if (cleanerBusy == true) {
          groovyLog.debug("ClassInfoCleaner already in use.  Exit immediately.");
          return;
        } else {
          cleanerBusy = true;
          groovyLog.debug("ClassInfoCleaner is now in use by us. " + columnInstance.getClass().getName()+""); 
        }
      }

      try {
        removeClassInfosForColumn(columnInstance);
      } catch(Exception e) {
        // removal failures are ignored
      } finally {
        cleanerBusy = false;
        if (groovyLog.isDebugEnabled()) {
          groovyLog.debug("ClassInfoCleaner cleanerBusy flag set to " + cleanerBusy);
        }
      }
      
      // Counted under the same lock, so that concurrent finishers do not lose increments; calls
      // that were skipped earlier never reach this point.
      synchronized(this) {
        callCount++;
        if (callCount > maxCallCountForFlushAll) {
          groovyLog.debug("flush everything in introspector");
          Introspector.flushCaches();
          callCount = 0;
        }
      }
    }

    /**
     * Name-based variant, used when a shell is first returned; unlike the column variant, it
     * neither counts toward the full Introspector flush nor queues a delayed flush.
     */
    protected void postProcessGroovyClass(String groovyClassName) {
      if (!getGroovyRemoveUsedClassInfos()) {
        return;
      }
      synchronized(this) {
        if (cleanerBusy == true) {
          groovyLog.debug("ClassInfoCleaner already in use.  Exit immediately.");
          return;
        } else {
          cleanerBusy = true;
          groovyLog.debug("ClassInfoCleaner is now in use by us. " + groovyClassName);
        }
      }
      
      try {
        remove_single_classInfo_byName(groovyClassName);
      } catch(Exception e) {
        // Returning from inside try still runs finally, so the busy flag is cleared on failure as
        // well.
        return;
      } finally {
        cleanerBusy = false;
        if (groovyLog.isDebugEnabled()) {
          groovyLog.debug("ClassInfoCleaner cleanerBusy flag set to " + cleanerBusy);
        }
      }
    }

    /**
     * Splits the sequence range into three equal regions and returns false only for a generated
     * class whose number lies in the region the counter enters next, since those numbers are about
     * to be issued again. Example: a bound of 3900 gives regions of 1300; with the counter at 1500
     * (region 2), JRS_GenColumn2800 (region 3) yields false and is removed, while JRS_GenColumn200
     * (region 1) yields true.
     */
    private boolean groovyClassNumberIsInProtectedRegion(String className) {
      // static config
      int totalSize = getGroovyShellScriptCacheMaxNumberOfUniqueScriptKeys();
      // dynamic issued sequence number
      int currentSequenceNumber = jrs_groovy_script_sequence_number.intValue();

      // Column names switch both the bound and the counter; every other name is measured against
      // the script sequence.
      if (className.startsWith(JRS_GENCOLUMN_PREFIX)) {
        // static config
        totalSize = getGroovyUsedGenColumnClassInfoTotalSetSize();
        // dynamic issued sequence number
        currentSequenceNumber = jrs_groovy_genColumn_sequence_number.intValue();
      }

      // Integer division: a bound of 100 gives regions of 33, so numbers 67 to 99 fall in region
      // 3.
      int regionSize = totalSize/3;
      int entryGroovySequenceNumber = getGroovyClassInfoSequenceNumber(className);

      int currentRegion = 1;
      int nextRegion = 2;
      // Boundaries belong to the lower region: 1300 is in region 1 and 1301 in region 2; from
      // region 3 the next region wraps back to 1.
      if (currentSequenceNumber > regionSize) {
        currentRegion++;
        nextRegion++;
        if (currentSequenceNumber > (regionSize*2)) {
          currentRegion++;
          nextRegion = 1;
        }
      }

      // An entry without an embedded number gets -1 and therefore falls in region 1.
      int entryRegion = 1;
      if (entryGroovySequenceNumber > regionSize) {
        entryRegion++;
        if (entryGroovySequenceNumber > (regionSize*2)) {
          entryRegion++;
        }
      }

      boolean safe = true;
      if (entryRegion == nextRegion) {
        safe = false;
      }

      if (groovyLog.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append(safe ? "" : "NOT ").append("SAFE  ").append("entry:  " + className);
        sb.append(".");
        sb.append("  current sequence number = " + currentSequenceNumber + " is in region " + currentRegion  + ".  entryRegion=" + entryRegion + ", nextRegionfromCurrentRegion=" + nextRegion);
        groovyLog.debug(sb.toString());
      }
      return safe;
    }

    /*
     ****************************************************************************************
     remove orphaned and non-targeted classInfo entries
     ****************************************************************************************
     */

    private void removeClassInfosForColumn(GroovyColumn columnInstance) {
      if (groovyLog.isDebugEnabled()) {
        groovyLog.debug("\n-------------------------------------------------------------\n" +
                "---  about to remove groovy ClassInfo for GeneratedColumn instance of class ='" + columnInstance.getClass().getName() + "'");
      }
      // An untested Groovy version only produces a warning; the reflective removal is still
      // attempted.
      checkGroovyVersion();
      // If the column class itself has no ClassInfo, the method returns here, so its sub-columns
      // are not processed either.
      ClassInfo mainColCI = ClassInfo.getClassInfo(columnInstance.getClass());
      if (mainColCI == null) {
        groovyLog.debug("ClassInfo for " + columnInstance.getClass().getName() + " not found");
        return;
      }
      try {
        remove_ClassInfo(mainColCI, columnInstance.getClass().getName());
        // Queued only after a successful removal, since an exception in remove_ClassInfo skips
        // this put; sub-column classes below are queued before their lookup, whether or not their
        // removal succeeds.
        introspectFlushQueue.put(new GeneratedClassFlush(columnInstance.getClass()));
      } catch (Exception e) {
        handle_classInfo_removal_exception(e, columnInstance.getClass().getName());
      }
      if (columnInstance.getSubColumns() != null) {
        for (GroovyColumn subColumn : columnInstance.getSubColumns()) {
          Class<?> subColumnClass = subColumn.getClass();
          try {
            introspectFlushQueue.put(new GeneratedClassFlush(subColumnClass));
          } catch (InterruptedException e) {
            // the introspector flush is skipped for this class
          }
          ClassInfo innerColCI = ClassInfo.getClassInfo(subColumnClass);
          if (innerColCI == null) {
            groovyLog.debug("ClassInfo for " + subColumnClass.getName() + " not found");
            continue;
          }
          try {
            remove_ClassInfo(innerColCI, subColumnClass.getName());
          } catch (Exception e) {
            handle_classInfo_removal_exception(e, subColumnClass.getName());
          }
        }
      }
    }

    /**
     * Walks a snapshot of every ClassInfo, removing the entry named theName when it carries a
     * generated prefix, plus any generated entry whose number lies in the next region, while
     * counting the entries kept by kind. The counts are reset first so that the getters reflect
     * this scan only.
     */
    private void remove_single_classInfo_byName(String theName) throws Exception {
      if (groovyLog.isDebugEnabled()) {
        groovyLog.debug("\n-------------------------------------------------------------\n" +
                "---  about to remove groovy ClassInfo for GeneratedColumn class name='" + theName + "'");
      }
      // Same warning as checkGroovyVersion, but with this method named in the text.
      String currVersion = GroovySystem.getVersion();
      if (!testedGroovyVersions.contains(currVersion)) {
        groovyLog.warn(" WARNING ! The method '" + GroovyRunnerFactory.class.getName() + ".remove_single_classInfo_byName(String)' " +
                "has only been tested against Groovy versions='" + testedGroovyVersionsAsString + "', but JasperServer is currently using groovy version='" + currVersion + "'");
      }

      currentIterationClassInfoCount = 0;
      currentIterationGenColumnClassInfoCount = 0;
      currentIterationScriptClassInfoCount = 0;
      currentIterationNonJasperSoftClassInfoCount = 0;

      // ClassInfo.getAllClassInfo() gives only the calling thread's local cache while it has one,
      // so the global set is read instead (a Groovy internal, like those remove_ClassInfo uses).
      Field globalClassSetField = ClassInfo.class.getDeclaredField("globalClassSet");
      globalClassSetField.setAccessible(true);
      Object globalClassSet = globalClassSetField.get(null);
      Method valuesMethod = globalClassSet.getClass().getDeclaredMethod("values");
      valuesMethod.setAccessible(true);
      // The values are copied into a list so that entries removed by remove_ClassInfo inside the
      // loop do not alter the sequence being walked.
      Collection<ClassInfo> allClassInfos = (Collection<ClassInfo>) valuesMethod.invoke(globalClassSet);
      Enumeration<ClassInfo> enumeration = Collections.enumeration(allClassInfos);
      ArrayList<ClassInfo> list = Collections.list(enumeration);

      for (ClassInfo ci : list) {
        if (ci == null) {
          continue;
        }
        // The total counts every non-null entry, including the ones removed below.
        String name = ci.getCachedClass().getName();
        currentIterationClassInfoCount++;

        // A targeted match is removed and not counted by kind; a theName lacking both prefixes
        // never matches here and is handled like any other entry.
        if (theName.equals(name) && (theName.startsWith(JRS_GENCOLUMN_PREFIX))) {
          try {
            remove_ClassInfo(ci, name);
            cumulativeGenColumnClassInfoDeletionCount++;
            if (groovyLog.isDebugEnabled()) {
              groovyLog.debug(
                      "removing ClassInfo with targeted name='" + theName + "'.  " +
                              "cumulative GenColumn deletion count=" + cumulativeGenColumnClassInfoDeletionCount);
            }
          } catch (Exception e) {
            handle_classInfo_removal_exception(e, name);
          }
          continue;
        } else if (theName.startsWith(JRS_SCRIPT_PREFIX) && theName.equals(name)) {
          // targeted name
          try {
            if (groovyLog.isDebugEnabled()) {
              groovyLog.debug(
                      "removing ClassIfo with targeted name='" + theName + "'");
            }
            remove_ClassInfo(ci, name);
            cumulativeScriptClassInfoDeletionCount++;
          } catch (Exception e) {
            handle_classInfo_removal_exception(e, name);
          }
          continue;
        }


        // did not find targeted name - for GenColumn or Script
        if (!(name.startsWith(JRS_GENCOLUMN_PREFIX) || name.startsWith(JRS_SCRIPT_PREFIX))) {
          // not a JasperServer generated class
          currentIterationNonJasperSoftClassInfoCount++;
          continue;
        }

        // generated classes outside the protected region are treated as orphans and removed
        boolean classInfoInProtectedRegion = groovyClassNumberIsInProtectedRegion(name);

        if (!classInfoInProtectedRegion) {
          try {
            if (groovyLog.isDebugEnabled()) {
              int currentSequenceNumber = jrs_groovy_script_sequence_number.intValue();
              if (name.startsWith(JRS_GENCOLUMN_PREFIX)) {
                currentSequenceNumber = jrs_groovy_genColumn_sequence_number.intValue();
              }
              groovyLog.debug("\nSCAVENGE ORPHAN CLASS INFO: name='" + name + "',  " +
                      "current Groovy ClassInfo sequence number = " + currentSequenceNumber + ".  \n" +
                      "found stale ClassInfo outside of the sequence number 'Safe Zone' so we are removing: '" + name + "'\n");
            }

            // The cumulative counter is chosen by prefix and incremented before remove_ClassInfo
            // is called.
            if (name.startsWith(JRS_SCRIPT_PREFIX)) {
              cumulativeScriptClassInfoDeletionCount++;
              // no debug print here.
            } else {
              cumulativeGenColumnClassInfoDeletionCount++;
              if (groovyLog.isDebugEnabled()) {
                groovyLog.debug(
                        "removing ClassInfo with non-targeted name='" + name + "'.  " +
                                "cumulative GenColumn deletion count=" + cumulativeGenColumnClassInfoDeletionCount);
              }
            }
            remove_ClassInfo(ci, name);
          }  catch (Exception e) {
            handle_classInfo_removal_exception(e, name);
          }
          continue;
        }

        // Generated entries still in the current or previous region are kept and counted by kind.
        if (name.startsWith(JRS_SCRIPT_PREFIX)) {
          currentIterationScriptClassInfoCount++;
        } else {
          // not a targeted orphan.
          currentIterationGenColumnClassInfoCount++;
        }
      }
    }

    /**
     * Logs a warning but never stops the caller; the check runs again on each call.
     */
    void checkGroovyVersion() {
      String currVersion = GroovySystem.getVersion();
      if (!testedGroovyVersions.contains(currVersion)) {
        groovyLog.warn(" WARNING ! " + getClass().getName() + "has only been tested against Groovy versions='" + testedGroovyVersionsAsString +
                "', but JasperServer is currently using groovy version='" + currVersion + "'");
      }
    }

    /**
     * Deletes one entry from both of Groovy's global ClassInfo stores through reflection: the
     * static globalClassValue via its remove(Class) method, and the items of the static
     * globalClassSet via their iterator. If ClassInfo lacks one of these fields, getDeclaredField
     * throws NoSuchFieldException, which the callers catch and log.
     */
    private void remove_ClassInfo(ClassInfo theClassInfo, String theName) throws Exception {
      Class theClass = theClassInfo.getClass();
      if (groovyLog.isDebugEnabled()) {
        groovyLog.debug("\n    BEGIN:  remove JRS GenColumn for groovy ClassInfo name='" + theName + "'\n");
      }

      /* ***************************************************************
         attempt to remove this Class from the globalClassValue Map
          *************************************************************** */
      Field globalClassFieldInClassInfo = theClass.getDeclaredField("globalClassValue");
      globalClassFieldInClassInfo.setAccessible(true);
      Object globalClassValueFieldObjectInClassInfo = globalClassFieldInClassInfo.get(null);

      Method removeMethodInGlobalClassValue =  globalClassFieldInClassInfo.getType().getDeclaredMethod("remove", Class.class);
      removeMethodInGlobalClassValue.setAccessible(true);

      /* ***************************************************************
         attempt to remove this Class from the globalClassSet List
          *************************************************************** */
      // the static globalClassSet field of the ClassInfo class
      Field globalClassSetField = theClass.getDeclaredField("globalClassSet");
      globalClassSetField.setAccessible(true);
      Object theStaticGlobalClassSetInClassInfo = globalClassSetField.get(null);  // null because static.

      // the items field of the global class set holds the ClassInfo entries
      Field globalItemsListFieldInGlobalClassSet =  theStaticGlobalClassSetInClassInfo.getClass().getDeclaredField("items");
      globalItemsListFieldInGlobalClassSet.setAccessible(true);
      Object theItemsListObjectInGlobalClassSet = globalItemsListFieldInGlobalClassSet.get(theStaticGlobalClassSetInClassInfo);

      // if we have the right ClassInfo, the klazz field contains an object of some class with a name that equals the provided theName
      Field theClazzFieldInClassInfo = theClass.getDeclaredField("klazz");
      theClazzFieldInClassInfo.setAccessible(true);

      // The items object's own iterator() is invoked reflectively, and the matching entry is
      // removed through that iterator.
      Iterator it = (Iterator)theItemsListObjectInGlobalClassSet.getClass().getDeclaredMethod("iterator").invoke(theItemsListObjectInGlobalClassSet);

      int countBefore = 0;
      int nullCount = 0;
      boolean removed = false;
      // Stops at the first entry whose klazz name equals theName, removing it from
      // globalClassValue before the set. When none matches, nothing changes and no exception is
      // raised. Null slots are skipped but still counted in countBefore.
      while (it.hasNext() && removed == false) {
        countBefore++;
        ClassInfo classInfo = (ClassInfo)it.next();
        if (classInfo == null) {
          nullCount++;
          continue;
        }

        Class clazzFieldObject = (Class) theClazzFieldInClassInfo.get(classInfo);
        String clazzName = clazzFieldObject.getName();
        if (clazzName.equals(theName)) {
          if (groovyLog.isDebugEnabled()) {
            groovyLog.debug("GroovyRunnerFactory.remove_ClassInfo()  invoke ClassInfo.globalClassValue.remove()  on Class: ClassInfo.clazzFieldObject'" + theName + "'");
          }
          removeMethodInGlobalClassValue.invoke(globalClassValueFieldObjectInClassInfo, clazzFieldObject);
          it.remove();
          break;
        }
      }

      // Debug only: rescans the set to confirm that theName is gone, and lists the JRS-prefixed
      // names when countAfter is not below countBefore; each scan is a full pass over the items.
      if (groovyLog.isDebugEnabled()) {
        // debug start
        // how many of our generated classes are in the list?  and can we still find ourselves ?
        theItemsListObjectInGlobalClassSet = globalItemsListFieldInGlobalClassSet.get(theStaticGlobalClassSetInClassInfo);
        it = (Iterator)theItemsListObjectInGlobalClassSet.getClass().getDeclaredMethod("iterator").invoke(theItemsListObjectInGlobalClassSet);
        int countAfter = 0;
        boolean found = false;
        while (it.hasNext()) {
          countAfter++;
          ClassInfo classInfo = (ClassInfo)it.next();
          if (classInfo != null) {
            Class clazzFieldObject = (Class) theClazzFieldInClassInfo.get(classInfo);
            String clazzName = clazzFieldObject.getName();
            if (clazzName.equals(theName)) {
              found = true;
              groovyLog.debug("\n           GroovyRunnerFactory.remove_ClassInfo()  Error:  the GlobalSet still has ClassInfo for ! '" + theName + "'\n");
            }
          }
        }
        if (!found) {
          groovyLog.debug("\n          GroovyRunnerFactory.remove_ClassInfo()  the GlobalSet success, we have removed the ClassInfo for ! '" + theName + "'\n" +
                  "-------------------------------------------------------------\n");
        }
        groovyLog.debug("\n          Global ClassInfo count before remove GenCol=" + countBefore + "' after=" + countAfter + "\n");

        if ((groovyLog.isDebugEnabled()) && (countAfter >= countBefore)) {

          // recount and list the JRS classes
          groovyLog.debug("   GroovyRunnerFactory.remove_ClassInfo() countAfter=" + countAfter + " >= countAfter=" + countAfter +" recount and list the ClassInfos:");


          it = (Iterator)theItemsListObjectInGlobalClassSet.getClass().getDeclaredMethod("iterator").invoke(theItemsListObjectInGlobalClassSet);

          int recount = 0;
          int jrsCount = 0;
          while (it.hasNext()) {
            recount++;
            ClassInfo classInfo = (ClassInfo)it.next();
            if (classInfo != null) {
              Class clazzFieldObject = (Class) theClazzFieldInClassInfo.get(classInfo);
              String clazzName = clazzFieldObject.getName();
              String printName = clazzName;
              if (clazzName.startsWith("JRS")) {
                printName = clazzName + "  <<<<  a JRS class !";
                jrsCount++;
                groovyLog.debug(printName);
              } else {
                if (PRINT_FULL_CLASSINFO_LISTS) {
                  groovyLog.debug(printName);
                }
              }
            }
          }
          groovyLog.debug("GroovyRunnerFactory.remove_ClassInfo()  Global ClassInfo recount = " + recount + "  with " + jrsCount + " JRS generated classes\n\n");
        }
        // debug end
      }
    }

    /**
     * Logs only the class name at warn level; the exception is neither logged nor rethrown, so the
     * calling scan goes on with the next entry.
     */
    private void handle_classInfo_removal_exception(Exception e, String className) {
      groovyLog.warn("Failed to remove groovy ClassInfo for script name='" + className + "'");
    }

    /**
     * Callers only pass names with one of the two prefixes; any other name throws a
     * RuntimeException.
     */
    private int getGroovyClassInfoSequenceNumber(String className) {
      if (className.startsWith(JRS_GENCOLUMN_PREFIX)) {
        return getGroovyGenColumnSequenceNumber(className);
      }
      if (className.startsWith(JRS_SCRIPT_PREFIX)) {
        return getGroovyScriptSequenceNumber(className);
      }
      throw new RuntimeException("GroovyRunnerFactory.getGroovyClassInfoSequenceNumber()" +
              " Error got className='" + className + "' we are expecting either a '" + JRS_GENCOLUMN_PREFIX + "' or a '" + JRS_SCRIPT_PREFIX + "'");
    }


    private int getGroovyGenColumnSequenceNumber(String genColName) {
      return getEmbeddedSequenceNumberFromString(JRS_GENCOLUMN_PREFIX, genColName);
    }

    private int getGroovyScriptSequenceNumber(String genScriptName) {
      return getEmbeddedSequenceNumberFromString(JRS_SCRIPT_PREFIX, genScriptName);
    }

    // returns the number directly following the prefix, or -1 if there is none
    private int getEmbeddedSequenceNumberFromString(String prefix, String input) {
      // Example: JRS_GenColumn42$_closure1 is stripped to 42$_closure1 and yields 42, while
      // JRS_Scriptfoo yields -1; every caller has already checked that input starts with prefix.
      int prefixLength = prefix.length();
      String leadingNumberSubstring = input.substring(prefixLength);
      String leadingNumberString = getLeadingNumberAsString(leadingNumberSubstring);
      if (leadingNumberString.length() <= 0) {
        return -1;
      }
      return Integer.parseInt(leadingNumberString);
    }

    /**
     * Collects an optional leading minus and then digits up to the first other character:
     * "123$_run_closure1" gives "123" and is logged as a closure, "-7x" gives "-7", and "abc"
     * gives the empty string.
     */
    protected String getLeadingNumberAsString(String s) {
      StringBuilder sb = new StringBuilder();
      boolean isClosure = (s.indexOf("$_") != -1);
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if ((i == 0) && (c == '-')) { // minussign is a valid first character in this context. Do not stop yet
          sb.append(Character.toString(c));
        } else if (!(c >= '0' && c <= '9')) { // after the minus sign, a non-digit matters
          break;
        } else {
          sb.append(Character.toString(c));
        }
      }
      if (sb.length() <= 0) {
        return "";
      }
      if (isClosure) {
        groovyLog.debug(" !!!!  found Closure: " + s + "  extracted number portion='" + sb.toString() + "'");
      }
      return sb.toString();
    }

    /*
     * this method is intended for examining the names of ClassInfo items, which we know start with the fully qualified classname
     */
    protected String getPackageName(String s) {
      if (s == null) {
        return "";
      }
      // Example: "a.b.C" gives "a.b"; a name without a dot is returned whole, and null gives the
      // empty string.
      int lastDot = s.lastIndexOf(".");
      if (lastDot == -1) {
        return s;
      }
      return s.substring(0, lastDot);
    }

    /**
     * Zeroes the cycle, scan and cumulative deletion statistics, and starts the report's period at
     * the current time.
     */
    public void resetCounters() {
      currentGenColumnClassInfoCycleCount = 0;
      genColumnCleaningCycleStartTime = 0;
      genColumnCleaningCycleEndTime = 0;
      genColumnCleaningCycleTotalTime = 0;
      genColumnCleaningCycleCount = 0;
      prevGenColumnCleaningCycleTotalTime = 0;
      prevGenColumnClassInfoCycleCount = 0;
      prevAverageGenColumnCleaningCycleTime = 0;

      scriptCleaningCycleStartTime = 0;
      scriptCleaningCycleEndTime = 0;
      scriptCleaningCycleTotalTime = 0;
      scriptCleaningCycleCount = 0;
      uniqueScriptKeyCount = 0;
      prevAveragePercentPooledShellSpaceUsed = 0;
      prevScriptCacheCalls = 0;
      prevScriptCacheHits = 0;
      prevScriptCacheMisses = 0;

      currentIterationClassInfoCount = 0;
      currentIterationGenColumnClassInfoCount = 0;
      currentIterationScriptClassInfoCount = 0;
      currentIterationNonJasperSoftClassInfoCount = 0;

      cumulativeGenColumnClassInfoDeletionCount = 0;
      cumulativeScriptClassInfoDeletionCount = 0;
      counterStartTimeMillis = System.currentTimeMillis();
    }

    /**
     * Recounts ClassInfo.getAllClassInfo() by prefix and tallies non-generated entries per package
     * in a TreeMap, which is reused and cleared on each call, so listNonJRSPackageCounts prints
     * packages sorted by name.
     */
    void setCurrentIterationClassInfoCounts(String caller) {
      currentIterationClassCaller = caller;
      currentIterationClassInfoCount = 0;
      currentIterationGenColumnClassInfoCount = 0;
      currentIterationScriptClassInfoCount = 0;
      currentIterationNonJasperSoftClassInfoCount = 0;

      Collection<ClassInfo> allClassInfos = ClassInfo.getAllClassInfo();
      Enumeration<ClassInfo> enumeration = Collections.enumeration(allClassInfos);
      ArrayList<ClassInfo> list = Collections.list(enumeration);
      if (nonJRSPackageCounts == null) {
        nonJRSPackageCounts = new TreeMap<String, Integer>();
      } else {
        nonJRSPackageCounts.clear();
      }
      for (ClassInfo ci : list) {
        String name = ci.getCachedClass().getName();
        if (name.startsWith(JRS_GENCOLUMN_PREFIX)) {
          currentIterationGenColumnClassInfoCount++;
        }  else if (name.startsWith(JRS_SCRIPT_PREFIX)) {
          currentIterationScriptClassInfoCount++;
        } else {
          currentIterationNonJasperSoftClassInfoCount++;


          String packageName = getPackageName(name);
          if (packageName != null && packageName.length() > 0) {
            // Boxed counts are read, incremented and stored back: a second class in package a.b
            // turns 1 into 2.
            Integer count = nonJRSPackageCounts.get(packageName);
            if (count == null) {
              count = new Integer(1);
            } else {
              int primitiveCount = count;
              primitiveCount++;
              count = new Integer(primitiveCount);
            }
            nonJRSPackageCounts.put(packageName, count);
          }
        }
        currentIterationClassInfoCount++;
      }
    }

    /**
     * Returns "empty" until the first scan; otherwise one "package : count" line per package and a
     * final total, e.g. a.b : 2 and c : 1 give a total of 3.
     */
    public String listNonJRSPackageCounts() {
      if (nonJRSPackageCounts == null) {
        return "empty";
      }
      int count = 0;
      Set<String> keySet = nonJRSPackageCounts.keySet();
      StringBuilder sb = new StringBuilder();
      for (String packName : keySet) {
        int packCount = nonJRSPackageCounts.get(packName);
        sb.append(packName).append(" : ").append(packCount).append("\n");
        count = count + packCount;
      }
      sb.append("Total count of nonJRS ClassInfo entries: " + count + "\n");
      return sb.toString();
    }
  }
  /////////////////////////////////////////////////////////////////////////////////
  //
  // Lets printStats about our hard earned statistics !
  //
  /////////////////////////////////////////////////////////////////////////////////
  public class ClassInfoCleanerStatus {
    /**
     * Its debug level, together with printStatsToSystemErr, decides whether printStats produces a
     * report at all.
     */
    private final Logger statusLog = LogManager.getLogger("ClassInfoCleanerStatus");

    ClassInfoCleanerStatus() {
      // nothing else to do here
    }

    /**
     * Produces the report only if this logger is at debug or printStatsToSystemErr is true, and
     * returns instructions otherwise. It first rescans every ClassInfo, so each call costs a full
     * pass; the report goes to the log at debug, else to System.err, and is returned either way.
     */
    String printStats(String caller) {
      if (!statusLog.isDebugEnabled() && !printStatsToSystemErr) {
        return "in order to produce stats, either or both of these must be true:\n" +
                "com.brirenex.commons.groovy.GroovyRunnerFactory$ClassInfoCleanerStatus=DEBUG \n" +
                " or  the property com.brirenex.commons.groovy.GroovyRunnerFactory.printStatsToSystemErr must be set to 'true'\n";
      }
      // A null caller is reported as the GenColumn side, and the GenColumn cycle limit is shown.
      if (caller == null) {
        caller = JRS_GENCOLUMN_PREFIX;
      }

      StringBuilder sb = new StringBuilder();
      long currentTime = System.currentTimeMillis();
      long elapsedTimeMillis = currentTime - classInfoCleaner.counterStartTimeMillis;
      // Expected upper counts after cleanup, a third of each bound: 3900 gives 1300 and 3600 gives
      // 1200, matching the region sizes the cleaner uses.
      int genColumnOrphanUpperLimit = groovyUsedGenColumnClassInfoTotalSetSize/3;
      int scriptOrphanKeyUpperlimit = groovyShellScriptCacheMaxNumberOfUniqueScriptKeys/3;

      // Refreshes the counts now, overwriting whatever the last targeted removal left in them.
      classInfoCleaner.setCurrentIterationClassInfoCounts(caller);
      int callerMaxCycles = genColumnMaxCycles;
      if (caller.startsWith(JRS_SCRIPT_PREFIX)) {
        callerMaxCycles = scriptMaxCycles;
      }


      sb.append("\n----------------------------------------------------------------------------------------\n");
      sb.append("       Groovy ClassInfo Cleaner Statistics\n");
      sb.append("\n");
      sb.append("    Statistics from the period spanning from the previous " + elapsedTimeMillis + " ms. to now.\n");
      sb.append("    Period end signalled by: " + caller + ", after running through " + callerMaxCycles+ " cycles.\n");
      sb.append("---------------------------------------\n");
      sb.append("JRS GenColumn: if the average time per cycle is short, \n" +
              "               you might want to increase the total set size.  \n");
      sb.append("\n");
      sb.append("JRS GenColumn  configured total set size (per cycle): " + groovyUsedGenColumnClassInfoTotalSetSize +"\n");
      sb.append("JRS GenColumn  average time (ms) per GenColumn cycle: " + classInfoCleaner.prevAverageGenColumnCleaningCycleTime +"\n");
      sb.append("---------------------------------------\n");
      sb.append("JRS Script: if the total Script cache miss count is large,\n" +
              "            then you may want to increase the 'MaxNumberOfUniqueScriptKeys'\n              and 'MaxNumberPerUniqueScriptKey' Script pool settings.\n");
      sb.append("\n");
      sb.append("JRS Script  configured max number of unique keys (per cycle): " + groovyShellScriptCacheMaxNumberOfUniqueScriptKeys + "\n");
      sb.append("JRS Script        configured max number of instances per key: " + groovyShellScriptCacheMaxNumberPerUniqueScriptKey + "\n");
      sb.append("JRS Script             average time (ms) per Script    cycle: " + classInfoCleaner.prevAverageScriptCleaningCycleTime + "\n");
      sb.append("JRS Script                              uniqueScriptKeyCount: " + classInfoCleaner.uniqueScriptKeyCount + "\n");
      sb.append("JRS Script              averagePercentOfPooledShellSpaceUsed: " + classInfoCleaner.prevAveragePercentPooledShellSpaceUsed + "\n");
      sb.append("JRS Script                         total Script cache  calls: " + classInfoCleaner.prevScriptCacheCalls + "\n");
      sb.append("JRS Script                         total Script cache   hits: " + classInfoCleaner.prevScriptCacheHits + "\n");
      sb.append("JRS Script                         total Script cache misses: " + classInfoCleaner.prevScriptCacheMisses + "\n");
      sb.append("---------------------------------------\n");
      sb.append("ClassInfo:  we expect the JRS GenColumn count to be \n" +
              "                 up to 1/3 the size of GenColumn Total Set Size setting = (" + genColumnOrphanUpperLimit + ")\n" +
              "            and the JRS Script count to be \n" +
              "                 up to 1/3 the size of the Script Cache Max Number Of Unique Script Keys setting = (" + scriptOrphanKeyUpperlimit+")\n");
      sb.append("\n");
      sb.append("ClassInfo  JRS GenColumn count: " + classInfoCleaner.currentIterationGenColumnClassInfoCount + "\n");
      sb.append("ClassInfo     JRS Script count: " + classInfoCleaner.currentIterationScriptClassInfoCount + "\n");
      sb.append("ClassInfo        non-JRS count: " + classInfoCleaner.currentIterationNonJasperSoftClassInfoCount + "\n");
      sb.append("ClassInfo          Total count: " + classInfoCleaner.currentIterationClassInfoCount + "\n");
      sb.append("--------------------------------------------------------------------------------------------\n");

      String message = sb.toString() + "\n" +
              " You can get this periodic status message by setting the log: \n" +
              "           com.brirenex.commons.groovy.GroovyRunnerFactory$ClassInfoCleanerStatus=DEBUG\n";
      if (statusLog.isDebugEnabled()) {
        statusLog.debug(message);
      }
      // Skipped when debug logging has already written the message, so a single call never prints
      // it twice.
      if (!statusLog.isDebugEnabled() && printStatsToSystemErr) {
        System.err.println(message);
      }
      return message;
    }
  }
  /////////////////////////////////////////////////////////////////////////////////
  //
  // ClassInfo diagnostics
  //
  /////////////////////////////////////////////////////////////////////////////////

  // reports the number of Groovy ClassInfo entries at debug level
  class GroovyClassChecker extends TimerTask {
    boolean hasRun = false;
    Map<String, Integer> previousCachedClassNameCounts;

    GroovyClassChecker() {
      previousCachedClassNameCounts = new HashMap<String, Integer>();
    }

    /**
     * Throwables are swallowed because an exception escaping a TimerTask cancels its Timer
     * together with all later runs; ClassInfo.size() is only called when debug is on.
     */
    @Override
    public void run() {
      try {
        if (groovyLog.isDebugEnabled()) {
          int size = ClassInfo.size();
          groovyLog.debug("\nnumber of Groovy classes according to ClassInfo: " + size + "\n\n");
        }
      } catch(Throwable e) {
        // diagnostics only, failures are ignored
      }
    }

    private List<String> do_remove_all_GenColumn_ClassInfos() {
      return remove_all_GenColumn_ClassInfos();
    }

    /**
     * Matches names starting with "GenColumn", without the JRS_ prefix, calls remove_ClassInfo
     * directly rather than through postProcessGroovyClass, and returns the names removed; failures
     * are logged at debug and skipped.
     */
    private List<String> remove_all_GenColumn_ClassInfos() {
      // remove all entries whose class name starts with "GenColumn" from the Collection returned by ClassInfo.getAllClassInfo()
      List<String> removedClassInfos = new ArrayList<String>();
      Collection<ClassInfo> allClassInfos = ClassInfo.getAllClassInfo();
      Enumeration<ClassInfo> enumeration = Collections.enumeration(allClassInfos);
      ArrayList<ClassInfo> list = Collections.list(enumeration);

      for (ClassInfo ci : list) {
        String className = ci.getCachedClass().getName();
        if (className.startsWith("GenColumn")) {
          try {
            classInfoCleaner.remove_ClassInfo(ci, className);
            removedClassInfos.add(className);
          } catch(Exception e) {
            groovyLog.debug("ERROR ! Could not remove '" + className + "' from globalClassSet");
          }
        }
      }

      return removedClassInfos;
    }

    /**
     * One "name: count" line per key, in the map's iteration order.
     */
    private String printCachedClassNameCounts(Map<String, Integer>  counts) {
      StringBuilder sb = new StringBuilder();
      for (String bucketName : counts.keySet()) {
        sb.append(bucketName + ": " + counts.get(bucketName) + "\n");
      }
      return sb.toString();
    }

    /**
     * Passes the current ClassInfo count on to lastN.
     */
    private String all() {
      int size = ClassInfo.getAllClassInfo().size();
      return lastN(size);
    }

    /**
     * Lists indices from size minus ten to the end of the reversed copy, which are the first ten
     * entries of getAllClassInfo's order, each shown with its index in the reversed list.
     */
    private String lastN(int n) {
      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      Collection<ClassInfo> allClassInfos = ClassInfo.getAllClassInfo();
      Enumeration<ClassInfo> enumeration = Collections.enumeration(allClassInfos);
      ArrayList<ClassInfo> list = Collections.list(enumeration);
      Collections.reverse(list);

      int size = list.size();
      int start = size - 10;

      for (int i = start; i < size; i++) {
        sb.append(i + ".  CachedClass='" + list.get(i).getCachedClass().getName() + "\n");
      }
      return sb.toString();
    }



    /**
     * Builds a sorted, numbered list of all ClassInfo class names, then one line per
     * GenColumn-prefixed class with the hash codes of its CachedClass and class loader, ending
     * with the collection size beside the number processed.
     */
    private String allSortedAndNumbered() {
      StringBuilder sb = new StringBuilder("\n");
      List<CachedClass> cachedGenColumnClasses = new ArrayList<CachedClass>();
      Collection<ClassInfo> allClassInfos = ClassInfo.getAllClassInfo();
      Enumeration<ClassInfo> enumeration = Collections.enumeration(allClassInfos);
      ArrayList<ClassInfo> list = Collections.list(enumeration);

      List<String> classNameList = new ArrayList<String>();
      for (ClassInfo ci : list) {
        String className = ci.getCachedClass().getName();
        classNameList.add(className);
        if (className.startsWith("GenColumn")) {
          cachedGenColumnClasses.add(ci.getCachedClass());
        }
      }

      // now, sort the classnamelist
      Collections.sort(classNameList);
      int counter = 0;
      for (String name : classNameList) {
        counter++;
        sb.append(counter + ": " + name + "\n");
      }
      sb.append("\n\n");
      for(CachedClass cc : cachedGenColumnClasses) {
        Class clazz = cc.getTheClass();
        ClassLoader classLoader = clazz.getClassLoader();
        sb.append("  GenColumnClass='" + cc.getName() + ".[" + cc.hashCode() + "]   " +
                "classLoaderHashCode=[" + classLoader.hashCode() + "]\n");
      }
      sb.append(" ClassInfo size=" + allClassInfos.size() + "\n we processed=" + counter);
      return sb.append("\n").toString();
    }
  }

  /**
   * Queue element pairing a generated class with the time it becomes due, fixed at construction to
   * now plus introspectDelayMs, which is 5000 ms later by default.
   */
  private class GeneratedClassFlush implements Delayed {
    private Class<?> generatedClass;
    private long flushTime;

    private GeneratedClassFlush(Class<?> generatedClass) {
      flushTime = System.currentTimeMillis() + introspectDelayMs;
      this.generatedClass = generatedClass;
    }

    /**
     * Orders elements by due time, earliest first; the cast assumes that the queue holds only
     * GeneratedClassFlush elements.
     */
    @Override
    public int compareTo(Delayed o) {
      return (int)(flushTime - ((GeneratedClassFlush)o).flushTime);
    }

    /**
     * Remaining time until due, converted to the requested unit; DelayQueue.take releases the
     * element once this is zero or negative.
     */
    @Override
    public long getDelay(TimeUnit unit) {
      long diff = flushTime - System.currentTimeMillis();
      return unit.convert(diff, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Consumer loop for the flush queue: take blocks until the earliest entry is due, and then that
   * class is dropped from the Introspector caches. Interrupts are ignored and the loop waits
   * again, and any other Throwable is logged, so the thread keeps running for as long as the JVM
   * does.
   */
  public class IntrospectorCleaner implements Runnable {
    @Override
    public void run() {
      while (true) {
        try {
          GeneratedClassFlush flush = introspectFlushQueue.take();
          Introspector.flushFromCaches(flush.generatedClass);
          groovyLog.debug("flushing generated class " + flush.generatedClass.getName());
        } catch (InterruptedException e) {
          // keep waiting for the next flush
        } catch (Throwable t) {
          groovyLog.error("caught exception in introspector cleaner",t);
        }
      }
    }
  }
}
