/*
 * Measures the average transfer rate of one download. init marks the start and clears the count,
 * addSize adds up bytes, and finish freezes the end time. The rate is total bytes over elapsed
 * whole seconds, formatted with steps of 1024 and K, M or G suffixes.
 */
package cx.ath.hmhr.mobvideo.download;

import java.text.DecimalFormat;

public class DownloadSpeedMeasure
{
	private long	size;

	private long	startTime;
	private long	finishTime;

	public void init()
	{
		size = 0;
		startTime = System.currentTimeMillis();
		// A finishTime of 0 means the transfer is still running, and the rate then uses the
		// current time.
		finishTime = 0;
	}

	public void addSize(long size)
	{
		this.size += size;
	}

	public void finish()
	{
		finishTime = System.currentTimeMillis();
	}

	public double getBytePerSecond()
	{
		long targetTime;
		if (finishTime > 0)
		{
			targetTime = finishTime;
		}
		else
		{
			targetTime = System.currentTimeMillis();
		}

		// Both divisions are on longs and truncate. For example, 5000 bytes over 2.9 s gives time
		// 2 and 2500.0. Under one second the result is 0.0.
		long time = (targetTime - startTime) / 1000;
		return (time == 0 ? 0.0 : (size / time));
	}

	public double getBitPerSecond()
	{
		return getBytePerSecond() * 8;
	}

	public String getBitApt()
	{
		return getAptString(getBitPerSecond());
	}

	public String getByteApt()
	{
		return getAptString(getBytePerSecond());
	}

	private String getAptString(double value)
	{
		String ret = "";
		// Each test divides value in place. For example, 3,500,000 becomes 3417.97 and then 3.338,
		// so the result is "3.338M".
		if (value < 1024)
		{
			ret = getFormattedDouble(value);
		}
		else if ((value /= 1024) < 1024)
		{
			ret = getFormattedDouble(value) + "K";
		}
		else if ((value /= 1024) < 1024)
		{
			ret = getFormattedDouble(value) + "M";
		}
		else
		{
			// value has already been divided twice, so this third division brings it to the G
			// scale.
			ret = getFormattedDouble(value / 1024) + "G";
		}

		return ret;
	}

	private String getFormattedDouble(double target)
	{
		DecimalFormat formatter = new DecimalFormat();
		// Pattern "0" turns off grouping, and min and max fraction digits of 3 always give three
		// decimals, so 12.5 becomes "12.500".
		formatter.applyPattern("0");
		formatter.setMaximumFractionDigits(3);
		formatter.setMinimumFractionDigits(3);
		return formatter.format(target);
	}

}
