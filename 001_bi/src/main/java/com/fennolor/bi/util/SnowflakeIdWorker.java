/*
 * Builds 64-bit IDs that rise within one instance by packing the elapsed milliseconds, a fixed
 * data center and worker number, and a per-millisecond counter. nextId is synchronized because
 * sequence and lastTimestamp are shared mutable state. Two instances given the same pair of
 * numbers can return equal IDs within the same millisecond.
 */
package com.fennolor.bi.util;

/**
 * Twitter Snowflake 64位ID:
 * 1位符号(0) | 41位时间戳(毫秒, 距起始时间) | 5位数据中心ID | 5位机器ID | 12位毫秒内序列
 */
public class SnowflakeIdWorker {

    /** 起始时间戳 (2015-01-01 00:00:00 UTC) */
    private final long twepoch = 1420070400000L;

    private final long workerIdBits = 5L;
    private final long datacenterIdBits = 5L;
    /** 机器ID与数据中心ID的最大值 31 */
    private final long maxWorkerId = ~(-1L << workerIdBits);
    private final long maxDatacenterId = ~(-1L << datacenterIdBits);
    private final long sequenceBits = 12L;

    /**
     * Bit layout from bit 0: sequence in bits 0-11, worker in bits 12-16, data center in bits
     * 17-21, and time from bit 22 upward.
     */
    private final long workerIdShift = sequenceBits;
    private final long datacenterIdShift = sequenceBits + workerIdBits;
    private final long timestampLeftShift = sequenceBits + workerIdBits + datacenterIdBits;
    /**
     * The same mask trick with 12 bits gives 4095, so one millisecond allows 4096 IDs.
     */
    private final long sequenceMask = ~(-1L << sequenceBits);

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    /**
     * Starts at -1, so the first call always takes the else branch and resets sequence to 0.
     */
    private long lastTimestamp = -1L;

    /**
     * @param workerId     机器ID (0~31)
     * @param datacenterId 数据中心ID (0~31)
     */
    public SnowflakeIdWorker(long workerId, long datacenterId) {
        // A negative value or a value above 31 would spill into the neighbouring bit field, so it
        // is rejected here.
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
        }
        if (datacenterId > maxDatacenterId || datacenterId < 0) {
            throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    /**
     * 取下一个ID(线程安全); 时钟回拨时抛出RuntimeException
     */
    public synchronized long nextId() {
        long timestamp = timeGen();
        // Refuses to continue, because with the clock behind lastTimestamp an ID could repeat one
        // that was already returned.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException(String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
        }
        if (lastTimestamp == timestamp) {
            // 同一毫秒内序列递增, 溢出时等到下一毫秒
            sequence = (sequence + 1) & sequenceMask;
            // The sequence wrapped from 4095 to 0, so this millisecond's 4096 IDs are used up.
            // Waiting for a later millisecond keeps the ID unique even with sequence 0.
            if (sequence == 0) {
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: 1000 ms after twepoch, data center 1, worker 1, sequence 5 gives (1000 << 22) |
        // (1 << 17) | (1 << 12) | 5 = 4194304000 + 131072 + 4096 + 5 = 4194439173.
        return ((timestamp - twepoch) << timestampLeftShift)
                | (datacenterId << datacenterIdShift)
                | (workerId << workerIdShift)
                | sequence;
    }

    private long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        // Busy-waits without sleeping, and stops once the clock shows a later millisecond.
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    private long timeGen() {
        return System.currentTimeMillis();
    }
}
