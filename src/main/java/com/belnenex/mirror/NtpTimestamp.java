/*
 * Represents an NTP timestamp as unsigned 32-bit seconds since 1900 plus a 32-bit fraction counted
 * in units of 1/2^32 second. Factories create new instances, while currentSeconds and
 * readTimestamp reuse one static scratch instance and return only a double.
 */
package com.belnenex.mirror;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * NTP timestamp
 */
public class NtpTimestamp {
    
	/**
	 * Every call to currentSeconds and readTimestamp overwrites this instance.
	 */
	private static NtpTimestamp scratch = new NtpTimestamp();
    /**
     * Returns a "now" timestamp.
     */
    public static NtpTimestamp now() {
        NtpTimestamp ntp = new NtpTimestamp();
        ntp.setNow();
        return ntp;
    }

    /**
     * long	自1900年1月1日(NTP纪元)以来的毫秒数
     */
    public static NtpTimestamp fromMillis(long sinceEpochMillis) {
        NtpTimestamp ts = new NtpTimestamp();
        ts.setMillis(sinceEpochMillis);
        return ts;
    }


    /**
     * ByteBuffer	ntp序列字节数组
     * int	Ntp序列数组的位移
     */
    public static NtpTimestamp fromBuffer(ByteBuffer buffer, int offset) {
        NtpTimestamp ntp = new NtpTimestamp();
        ntp.readFrom(buffer, offset);
        return ntp;
    }

    /**
     * Returns the current time as NTP seconds.
     */
    public static double currentSeconds() {
		scratch.setNow();
        return scratch.toDouble();
    }

    public static double readTimestamp(ByteBuffer buff, int pos) {
		scratch.readFrom(buff, pos);
		return scratch.toDouble();
	}
    
    private long seconds;

    private long fraction;

    public Date toDate() {
        return new Date(toMillis() - 0x83AA7E80L * 1000l);
    }

    public void readFrom(ByteBuffer buff, int pos) {
        // Masking keeps the values unsigned, so a stored 0xFFFFFFFF reads as 4294967295 rather
        // than -1.
        seconds = buff.getInt(pos) & 0x00000000ffffffffl;
        fraction = buff.getInt(pos + 4) & 0x00000000ffffffffl;
    }

    public void writeTo(ByteBuffer buffer, int position) {
        buffer.putInt(position, (int) seconds);
        buffer.putInt(position + 4, (int) fraction);
    }

    public long toMillis() {
        // A fraction of 0x80000000 adds 2^31*1000/2^32 = 500 ms, and the integer division
        // truncates.
        return seconds * 1000 + (fraction * 1000) / 0x100000000l;
    }

    public double toDouble() {
        return (seconds + (double) fraction / 0x100000000L);
    }

    public void setMillis(long millisSinceEpoch) {
        seconds = millisSinceEpoch / 1000;
        // For 1500 ms this gives seconds 1 and fraction 0.5*2^32 = 2147483648.
        fraction = (long) ((double) (millisSinceEpoch % 1000) / 1000 * 0x100000000L);
    }

    public void setNow() {
        // This shifts Unix-epoch milliseconds to the NTP epoch, and toDate subtracts the same
        // offset.
        setMillis(System.currentTimeMillis() + 0x83AA7E80L * 1000l);
    }

    private NtpTimestamp() {
    }
}
