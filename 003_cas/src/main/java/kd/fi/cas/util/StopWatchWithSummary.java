/*
 * Times named steps and adds up, per key, the total milliseconds and the number of intervals. A
 * Guava Stopwatch measures each interval. reset turns the elapsed time into an entry for the
 * current key through summary, which then clears the key, and start(String) sets the key for the
 * next interval. The usual order is a keyed start, then further keyed starts or nextStep calls for
 * each step, and finally printSummary. printSummary records the last interval and prints a table
 * sorted by total time to standard output.
 */
package kd.fi.cas.util;

import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 秒表工具类
 *
 */
public class StopWatchWithSummary {
    /**
     * Set by every factory method and used by every instance method.
     */
    private Stopwatch stopwatch;
    /**
     * Total milliseconds per key; countMap holds how many intervals were added for the same key,
     * and summary always updates both maps together.
     */
    private Map<String, Long> summaryMap = new HashMap<>();
    private Map<String, Long> countMap = new HashMap<>();

    /**
     * Key under which the running or last interval is recorded; null means intervals are timed but
     * not summarized.
     */
    private String currKey; // summary key

    /**
     * Private, so instances come only from the factories, each of which assigns stopwatch.
     */
    private StopWatchWithSummary() {}

    /**
     * 创建未启动的秒表。
     * 
     * @deprecated 建议使用{@link #createUnstarted(Ticker ticker)}
     */
    @SdkDeprecated
    public static StopWatchWithSummary createUnstarted() {
        StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.stopwatch = Stopwatch.createUnstarted();
        return summary;
    }

    /**
     * 使用指定的时间源创建未启动的秒表。
     * 
     * @param ticker
     */
    @SdkDeprecated
    public static StopWatchWithSummary createUnstarted(Ticker ticker) {
        StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.stopwatch = Stopwatch.createUnstarted(ticker);
        return summary;
    }

    /**
     * 创建一个秒表,该秒表最初正在运行,测量自Stopwatch创建以来经过的时间。
     * 
     * @deprecated 建议使用{@link #createStarted(Ticker ticker)}
     */
    @SdkDeprecated
    public static StopWatchWithSummary createStarted() {
        StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.stopwatch = Stopwatch.createStarted();
        return summary;
    }

    /**
     * 创建一个秒表,该秒表最初正在运行,测量自Stopwatch创建以来经过的时间。
     * 
     * @param key
     *            若为null，则不Summary，只进行秒表计时。
     */
    @SdkDeprecated
    public static StopWatchWithSummary createStarted(String key) {
        StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.stopwatch = Stopwatch.createStarted();
        summary.currKey = key;
        return summary;
    }

    /**
     * 创建一个秒表，该秒表最初正在运行，测量自Stopwatch创建以来经过的时间。
     */
    @SdkDeprecated
    public static StopWatchWithSummary createStarted(Ticker ticker) {
        StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.stopwatch = Stopwatch.createStarted(ticker);
        return summary;
    }

    /**
     * 创建一个秒表，该秒表最初正在运行，测量自Stopwatch创建以来经过的时间。
     * 
     * @param key
     */
    @SdkDeprecated
    public static StopWatchWithSummary createStarted(Ticker ticker, String key) {
        StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.stopwatch = Stopwatch.createStarted(ticker);
        summary.currKey = key;
        return summary;
    }

    /**
     * 检查秒表是否正在运行。
     */
    @SdkDeprecated
    public boolean isRunning() {
        return stopwatch.isRunning();
    }

    /**
     * 启动计时（重复start，算法有待商榷）<br/>
     * 【注意】若要计时，需要在start方法后调用{@link #stop()}。
     * 
     * @deprecated 建议使用{@link #start(String)}
     */
    @SdkDeprecated
    public StopWatchWithSummary start() {
        // Guava's Stopwatch.start throws IllegalStateException when the watch is already running,
        // so it is stopped first. Nothing is summarized, and because Guava keeps elapsed time
        // across stop and start, timing goes on from the accumulated total.
        if (this.stopwatch.isRunning()) {
            this.stop();
        }
        this.stopwatch.start();
        return this;
    }

    /**
     * 重复使用，先结算，启动计时。<br/>
     * 注意：若要计时，需要在start方法后调用{@link #stop()}。
     * 
     * @param key
     */
    @SdkDeprecated
    public StopWatchWithSummary start(String key) {
        // Restarting while running, or after a stop with a key still set, records the elapsed
        // time under the old key before the new key takes over.
        if (this.stopwatch.isRunning() || currKey != null) {
            this.reset();
        }
        this.stopwatch.start();
        // The key is set after reset, because reset's summary clears currKey.
        currKey = key;
        return this;
    }

    /**
     * 停止计时
     */
    public StopWatchWithSummary stop() {
        // Stopping an already stopped watch does nothing here, instead of raising Guava's
        // IllegalStateException; the elapsed time stays available for reset.
        if (this.stopwatch.isRunning()) {
            this.stopwatch.stop();
        }
        return this;
    }

    /**
     * 重复使用，结算计时，并开始新的计时。<br/>
     * 注意：若要计时，需要在start方法后调用{@link #stop()}。
     * 
     * @param key
     * @deprecated 建议使用 先{@link #reset()}，再{@link #start(String key)}
     */
    @SdkDeprecated
    public StopWatchWithSummary nextStep(String key) {
        // After reset the watch is stopped and the key cleared, so start(key) goes straight to
        // starting without a second reset.
        this.reset();
        this.start(key);
        return this;
    }

    /**
     * 秒表重置，记录本次计关键中的内容，用于输出
     */
    @SdkDeprecated
    public StopWatchWithSummary reset() {
        // Works whether the watch is running or stopped; e.g. 30 ms under key "load" is added to
        // that key, then the watch returns to zero and is left stopped.
        long elasped = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        this.summary(elasped);
        stopwatch.reset();
        return this;
    }

    public long elapsed(TimeUnit desiredUnit) {
        // Includes any interval still running, but only time since the last reset.
        return stopwatch.elapsed(desiredUnit);
    }

    /**
     * 记录耗时信息
     * 
     * @param elasped
     */
    @SdkDeprecated
    private void summary(long elasped) {
        // Without a key, the elapsed time is discarded.
        if (currKey == null) {
            return;
        }
        Long totalTime = summaryMap.get(currKey);
        Long totalCount = countMap.get(currKey);
        if (totalTime == null) {
            // A new key starts its count at 0 so that the increment below makes it 1; e.g.
            // intervals of 30 and 20 ms under "load" end as a total of 50 and a count of 2.
            totalTime = elasped;
            totalCount = 0L;
        } else {
            totalTime += elasped;
        }
        totalCount++;
        summaryMap.put(currKey, totalTime);
        countMap.put(currKey, totalCount);
        // Clearing the key means a second reset without a new keyed start records nothing.
        currKey = null;
    }

    /**
     * 输出统计信息
     * 
     * @deprecated 不建议再使用
     */
    @SdkDeprecated
    public void printSummary() {
        this.reset(); // reset，计算最后一个计时。
        // calculate
        long totalTime = summaryMap.values().stream().mapToLong(o -> o).sum();
        StringBuilder summaryRes = new StringBuilder();
        // append summary, include percentage.
        summaryRes.append(String.format(
            ResManager.loadKDString("总运行时间: %d ms", "StopWatchWithSummary_0", "fi-cas-common", new Object[0]),
            totalTime)).append('\n');
        summaryRes.append("-----------------------------------------").append('\n');
        summaryRes.append(ResManager.loadKDString("运行时间(ms)\t\t运行次数\t\t耗时比例\t\t任务名",
            "StopWatchWithSummary_1", "fi-cas-common", new Object[0])).append('\n');
        // Rows are sorted by total time, largest first. Each shows the zero-padded time and count,
        // the share of the grand total, and the key.
        summaryMap.entrySet().stream().sorted(
            (o1, o2) -> (int)(o2.getValue() - o1.getValue())).forEach(
            entry -> {
                Long elapsedTime = entry.getValue();
                Long count = countMap.get(entry.getKey());
                // The share is truncated to a whole percent, e.g. 50 of 200 ms gives 25. When
                // every total is 0 the division yields NaN, which the int cast turns into 0.
                int timePercent = (int)((float)elapsedTime.longValue() * 100.0 / (float)totalTime);
                summaryRes.append(
                    String.format("%010d\t\t%06d\t\t%02d%%\t\t\t%s", elapsedTime, count, timePercent, entry.getKey()))
                    .append(
                        '\n');
            });
        summaryRes.append("-----------------------------------------").append('\n');
        // The table is written to standard output, not to a logger.
        System.out.println(summaryRes.toString());
    }
}
