/*
 * Records elapsed-realtime timestamps with optional labels and prints them as intervals. The
 * constructor adds the starting split, so dumpToLog always has an index 0 to measure from.
 */
package com.Sydavio.Core.Utilities;

import android.os.SystemClock;

import com.Sydavio.Core.Log;

import java.util.ArrayList;

/**
 * Like android.util.TimingLogger, but writes through the app log (com.Sydavio.Core.Log):
 * each split's time since the previous one and the total.
 */
public class SydavioTimingLogger
{
	private final String _tag;
	private final String _label;
	private final ArrayList<Long> _splits = new ArrayList<Long>();
	private final ArrayList<String> _splitLabels = new ArrayList<String>();

	public SydavioTimingLogger(String tag, String label)
	{
		_tag = tag;
		_label = label;
		addSplit(null);
	}

	public synchronized void addSplit(String splitLabel)
	{
		_splits.add(SystemClock.elapsedRealtime());
		_splitLabels.add(splitLabel);
	}

	public synchronized void dumpToLog()
	{
		Log.d(_tag, _label + ": begin");
		final long first = _splits.get(0);
		long now = first;
		// For example, splits at 1000, 1150 and 1400 ms log 150 ms and 250 ms, then an end total
		// of 400 ms. With only the start split, the total is 0.
		for (int i = 1; i < _splits.size(); i++)
		{
			now = _splits.get(i);
			Log.d(_tag, _label + ":      " + (now - _splits.get(i - 1)) + " ms, " + _splitLabels.get(i));
		}
		Log.d(_tag, _label + ": end, " + (now - first) + " ms");
	}
}
