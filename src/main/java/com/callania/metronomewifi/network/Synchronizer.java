/*
 * Estimates the clock offset to a remote node from a stream of replies and applies it to the time
 * keeper. Sync runs testsCount rounds, each a main block followed by a validation block, then one
 * control block; every block is a SyncBlock that collects asksInBlockCount samples. Synchronizer
 * only feeds samples to Sync, stops once Sync reports done and keeps the control result. restart
 * must come before the first sample, because reset sets the first phase and starts the first
 * block's clock.
 */
package com.callania.metronomewifi.network;

import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.time.TimeKeeper;

/**
 * Implementation of time synchronization.
 * 
 */
public class Synchronizer
{
	/**
	 * Each ask's round trip is the local time between consecutive addValue calls, the first one
	 * measured from startBlock. The block result comes from the ask with the shortest round trip.
	 */
	private static class SyncBlock
	{
		private final int asksCount;
		private final long[] timestamps;
		private final long[] values;

		private float factor;
		private int index;
		private long minDuration;
		private int minIndex;
		private long result;
		private boolean ready;

		private SyncBlock(int asksCount)
		{
			this.asksCount = asksCount;
			// Slot 0 holds the block start and slot i+1 holds the arrival of value i, so there is
			// one more timestamp than values.
			timestamps = new long[asksCount + 1];
			values = new long[asksCount];
		}

		private void startBlock(final TimeKeeper timeKeeper, float factor)
		{
			ready = false;
			minDuration = Long.MAX_VALUE;
			minIndex = 0;
			timestamps[0] = timeKeeper.getNanoTime();
			this.factor = factor;
			index = 0;
		}

		private boolean isReady()
		{
			return ready;
		}

		private void addValue(long value, final TimeKeeper timeKeeper)
		{
			values[index] = value;
			timestamps[index + 1] = timeKeeper.getNanoTime();
			long duration = timestamps[index + 1] - timestamps[index];
			if (duration < minDuration)
			{
				minDuration = duration;
				minIndex = index;
			}
			++index;
			if (index >= asksCount)
			{
				// Example: value 1000, send time 400, minDuration 200 and factor 0.5 give 1000 -
				// 400 - 100 = 500.
				result = values[minIndex] - timestamps[minIndex];
				result -= (long)(minDuration * (double)factor);
				ready = true;
			}
		}

		private long getResult()
		{
			return result;
		}
	}

	private static class Sync
	{
		private static enum TargetBlock
		{
			MAIN, VALIDATION, CONTROL
		}

		private final int testsCount;
		private final SyncBlock filter;

		private boolean done;
		private float weight;
		private float bestShare;
		private long bestDelta;
		private long bestCheck;
		private long bestCheckAbs;
		private int count;
		private TargetBlock block;
		private long mainDelta;
		private long controlDelta;

		private Sync(int testsCount, int asksInBlockCount)
		{
			this.testsCount = testsCount;
			filter = new SyncBlock(asksInBlockCount);
		}

		private void reset(final TimeKeeper timeKeeper)
		{
			done = false;
			// For NORMAL (9 tests) the weight starts at 3/14 and grows by 1/14 per test up to
			// 11/14, so the tried shares sit symmetrically around one half.
			weight = 3f / (testsCount + 2 + 2 + 1);
			bestShare = 0;
			bestDelta = 0;
			bestCheck = Long.MAX_VALUE;
			bestCheckAbs = Long.MAX_VALUE;
			count = 0;
			block = TargetBlock.MAIN;
			filter.startBlock(timeKeeper, weight);
		}

		private boolean isDone()
		{
			return done;
		}

		private void addSample(long value, final TimeKeeper timeKeeper,
				final ILogger logger)
		{
			filter.addValue(value, timeKeeper);
			if (filter.isReady())
			{
				if (block == TargetBlock.MAIN)
				{
					mainDelta = filter.getResult();
					// The main delta is applied only for the validation block, so that block
					// measures the offset that remains; it is removed again once validation ends.
					timeKeeper.addNanoTime(mainDelta);
					block = TargetBlock.VALIDATION;
					// Validation always uses factor 1, so every candidate is checked the same way.
					filter.startBlock(timeKeeper, 1f);
				}
				else if (block == TargetBlock.VALIDATION)
				{
					long check = filter.getResult();
					timeKeeper.addNanoTime(-mainDelta);
					long checkAbs = Math.abs(check);
					// The comparison is strict, so on a tie the earlier, smaller weight is kept.
					if (checkAbs < bestCheckAbs)
					{
						bestShare = weight;
						bestDelta = mainDelta;
						bestCheck = check;
						bestCheckAbs = checkAbs;
					}
					weight += 1f / (testsCount + 2 + 2 + 1);
					++count;
					if (count < testsCount)
					{
						block = TargetBlock.MAIN;
						filter.startBlock(timeKeeper, weight);
					}
					else
					{
						// The best delta stays applied to the time keeper, and the control block
						// measures what is left using the best share.
						timeKeeper.addNanoTime(bestDelta);
						block = TargetBlock.CONTROL;
						filter.startBlock(timeKeeper, bestShare);
					}
				}
				else if (block == TargetBlock.CONTROL)
				{
					controlDelta = filter.getResult();
					logger.log("Client: clientServerNegotiationsShareBest = " +
							bestShare);
					logger.log("Client: deltaTimeServerClientBest = " +
							bestDelta);
					logger.log("Client: deltaTimeServerClientCheckBest = " +
							bestCheck);
					logger.log("Client: deltaTimeServerClientCheckAbsBest = " +
							bestCheckAbs);
					logger.log("Client: deltaTimeServerClientControl = " +
							controlDelta);
					done = true;
				}
			}
		}

		public long getControlDelta()
		{
			return controlDelta;
		}
	}

	/**
	 * Time keeper.
	 */
	private final TimeKeeper timeKeeper;

	/**
	 * Object for logging.
	 */
	private final ILogger logger;

	/**
	 * Synchronization phase.
	 */
	private final Sync sync;

	/**
	 * Synchronization is finished.
	 */
	private boolean finished;

	/**
	 * Synchronized delta time.
	 */
	private long deltaTime;

	/**
	 * Create synchronizer.
	 * 
	 * @param synchronizationType synchronization type
	 * @param timeKeeper time keeper
	 * @param logger object for logging
	 */
	public Synchronizer(SynchronizationType synchronizationType,
			TimeKeeper timeKeeper, ILogger logger)
	{
		this.timeKeeper = timeKeeper;
		this.logger = logger;
		// Total samples needed are tests times two blocks times asks, plus one control block:
		// NORMAL needs 9×2×15+15 = 285, FAST needs 70 and UTMOST needs 945.
		int testsCount = getTestsCount(synchronizationType);
		int asksInBlockCount = getAsksInBlockCount(synchronizationType);
		logger.log("Client: synchronization type is " + synchronizationType);
		logger.log("Client: testsCount = " + testsCount);
		logger.log("Client: asksInBlockCount = " + asksInBlockCount);
		sync = new Sync(testsCount, asksInBlockCount);
	}

	/**
	 * Add laps of the original time sample.
	 * 
	 * @param sample interval of original time between client and server,
	 * say nano seconds.
	 */
	public void addSample(long sample)
	{
		// Samples that arrive after finishing are ignored, so a SyncBlock never gets more values
		// than it has slots.
		if (!finished)
		{
			sync.addSample(sample, timeKeeper, logger);
			finished = sync.isDone();
			if (finished)
			{
				// This is the leftover offset measured after the best delta was applied, not the
				// total correction.
				deltaTime = sync.getControlDelta();
			}
		}
	}

	/**
	 * Verify whether the synchronization of time is finished.
	 * 
	 * @return <code>true</code> if synchronization is finished,
	 * <code>false</code> otherwise.
	 */
	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Synchronize the time one more again.
	 */
	public void restart()
	{
		finished = false;
		// Offsets that earlier runs added to the time keeper are not undone, so a new run measures
		// from the already corrected time.
		sync.reset(timeKeeper);
	}

	/**
	 * Get number of ASK-tables for specified type.
	 * 
	 * @param type type of synchronization
	 * @return number of ASK-tables for specified type
	 */
	private static int getTestsCount(SynchronizationType type)
	{
		final int result;
		switch (type)
		{
		case FAST:
			result = 3;
			break;
		case NORMAL:
			result = 9;
			break;
		case UTMOST:
			result = 13;
			break;
		// Any other type falls back to the NORMAL count.
		default:
			result = 9;
		}
		return result;
	}

	/**
	 * Get synchronized delta time.
	 * 
	 * @return synchronized delta time.
	 */
	public long getDeltaTime()
	{
		return deltaTime;
	}

	/**
	 * Get size of ASK-tables for specified type.
	 * 
	 * @param type type of synchronization
	 * @return size of ASK-tables for specified type
	 */
	private static int getAsksInBlockCount(SynchronizationType type)
	{
		final int result;
		switch (type)
		{
		case FAST:
			result = 10;
			break;
		case NORMAL:
			result = 15;
			break;
		case UTMOST:
			result = 35;
			break;
		default:
			result = 15;
		}
		return result;
	}
}
