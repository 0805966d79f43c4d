package com.callania.metronomewifi.network.interact;

import com.callania.metronomewifi.log.ILogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Controller of message deserialization interaction with another node
 * (e.g. exchange with new thread start).
 * 
 */
public class Interactor
{
	/**
	 * Creator of interactors
	 * (with the only one executor for all interactors).
	 * 
	 */
	public static class Creator
	{
		/**
		 * Device for serialization and deserialization of messages.
		 */
		private final MessageDelivery delivery;

		/**
		 * Pool for messages.
		 */
		private final MessagePool pool;

		/**
		 * Listener of interaction start.
		 */
		private final OnStartListener startListener;

		/**
		 * Listener of interaction finishing.
		 */
		private final OnFinishListener finishListener;

		/**
		 * Urgent input handler for interactors.
		 */
		private final UrgentInputHandler urgentHandler;

		/**
		 * Object for logging.
		 */
		private final ILogger logger;

		/**
		 * Executor for interactions.
		 */
		private final ExecutorService executor;

		/**
		 * Create the creator of interactors.
		 * 
		 * @param delivery device for serialization and deserialization of
		 * 			messages
		 * @param pool pool for messages
		 * @param startListener listener of interaction start
		 * @param finishListener listener of interaction finishing
		 * @param urgentHandler urgent input handler
		 * @param logger object for logging
		 */
		public Creator(MessageDelivery delivery, MessagePool pool,
				OnStartListener startListener,
				OnFinishListener finishListener,
				UrgentInputHandler urgentHandler,
				ILogger logger)
		{
			super();
			this.delivery = delivery;
			this.pool = pool;
			this.startListener = startListener;
			this.finishListener = finishListener;
			this.urgentHandler = urgentHandler;
			this.logger = logger;
			// One cached pool serves every interactor from this creator. Each interact() submits
			// three long-running tasks to it, plus short finish tasks.
			executor = Executors.newCachedThreadPool();
		}

		/**
		 * Create new interactor.
		 * 
		 * @param name				name
		 * @param inputStream			input stream
		 * @param outputStream		output stream
		 * @return new interactor
		 */
		public Interactor createInteractor(String name,
				InputStream inputStream, OutputStream outputStream)
		{
			return new Interactor(name, inputStream, outputStream, delivery,
					pool, startListener, finishListener, urgentHandler, 
					logger, executor);
		}
	}

	/**
	 * Controller of interaction start.
	 * 
	 */
	public static interface OnStartListener
	{
		/** Interactor starts. */
		public void onStart(Interactor interactor);
	}

	/**
	 * Controller of interaction finishing.
	 * 
	 */
	public static interface OnFinishListener
	{
		/** Interactor finishes. */
		public void onFinish();
	}

	/**
	 * Handler of urgent input for interactor.
	 * 
	 */
	public static interface UrgentInputHandler
	{
		/**
		 * Handle integer read directly from input stream
		 * without creation of an object-message.
		 * 
		 * @param value read integer
		 * @param interactor interactor with input stream
		 */
		public void handleUrgentInt(int value, Interactor interactor);

		/**
		 * Handle long integer read directly from input stream
		 * without creation of an object-message.
		 * 
		 * @param value read long integer
		 * @param interactor interactor with input stream
		 */
		public void handleUrgentLong(long value, Interactor interactor);
	}

	/**
	 * Input mode of the interactor.
	 * 
	 */
	public static enum InputMode
	{
		/** Mode of message reading. */
		MESSAGE,

		/** Mode of urgent integer reading. */
		URGENT_INT,

		/** Mode of urgent long integer reading. */
		URGENT_LONG
	}

	/**
	 * This loop reads on its own pool thread. However it ends, messages still queued for handling
	 * go back to the pool. An I/O error schedules finish() on another pool thread rather than
	 * calling it here.
	 */
	private final Runnable inputLoop = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					readInputByMode();
				}
			}
			catch (IOException e)
			{
				logger.log(name + 
						": IO Exception occured during input: " + 
						e.getMessage());
				executor.execute(skipTask);
			}
			recycleQueue(inputQueue);
		}
	};

	/**
	 * Writes queued messages one at a time. After each write it checks whether a pending skip can
	 * now run.
	 */
	private final Runnable outputLoop = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					writeMessage();
					scheduleSkipAfterOutput();
				}
			}
			catch (IOException e)
			{
				logger.log(name + 
						": IO Exception occured during output: " + 
						e.getMessage());
				executor.execute(skipTask);
			}
			recycleQueue(outputQueue);
		}
	};

	/**
	 * Calls startListener, then handles input messages on this thread until finish() interrupts
	 * it.
	 */
	private final Runnable startTask = new Runnable()
	{
		@Override
		public void run()
		{
			startListener.onStart(Interactor.this);
			while (!Thread.currentThread().isInterrupted())
			{
				handleInputMessage();
			}
		}
	};

	private final Runnable skipTask = new Runnable()
	{
		@Override
		public void run()
		{
			finish();
		}
	};

	private final Runnable timeoutSkipTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				TimeUnit.MILLISECONDS.sleep(skipTimeout );
				logger.log(name + ": skip after timeout");
				finish();
			}
			catch (InterruptedException e)
			{
				// Interruption cancels the pending finish. The flag is restored for the pool
				// thread.
				Thread.currentThread().interrupt();
			}
		}
	};

	private final Runnable forcedSkipTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				TimeUnit.MILLISECONDS.sleep(forcedSkipTimeout);
				logger.log(name + ": forced skip after timeout");
				finish();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	};

	/**
	 * Name, e.g. "CLIENT", "SERVER" ...
	 */
	private final String name;

	/**
	 * Input stream.
	 */
	private final DataInputStream input;

	/**
	 * Output stream.
	 */
	private final DataOutputStream output;

	/**
	 * Device for serialization and deserialization of messages.
	 */
	private final MessageDelivery delivery;

	/**
	 * Pool for messages.
	 */
	private final MessagePool pool;

	/**
	 * Listener of interaction start.
	 */
	private final OnStartListener startListener;

	/**
	 * Listener of interaction finishing.
	 */
	private final OnFinishListener finishListener;

	/**
	 * Urgent input handler.
	 */
	private final UrgentInputHandler urgentHandler;

	/**
	 * Object for writing log.
	 */
	private final ILogger logger;

	/**
	 * Queue of input messages.
	 */
	private final BlockingQueue<Message> inputQueue;

	/**
	 * Queue of output messages.
	 */
	private final BlockingQueue<Message> outputQueue;

	/**
	 * Executor for interaction.
	 */
	private final ExecutorService executor;

	/**
	 * Interactor is active.
	 */
	private volatile boolean active;

	/**
	 * Interaction is skipped.
	 */
	private volatile boolean skipped;

	/**
	 * Lock on output operations.
	 */
	private final Lock lock;

	/**
	 * Timeout to perform skip after output.
	 */
	private long skipTimeout;

	/**
	 * Timeout to perform skip forcedly after output.
	 */
	private long forcedSkipTimeout;

	/**
	 * Future of input task.
	 */
	private Future<?> inputTask;

	/**
	 * Future of output task.
	 */
	private Future<?> outputTask;

	/**
	 * Future of input message handling task.
	 */
	private Future<?> urgentTask;

	/**
	 * Input mode of the interactor.
	 */
	private final AtomicReference<InputMode> inputMode;

	/**
	 * Input mode in force when the last message was read, before its handling could change it;
	 * read and cleared by the next read. Used by the input thread only.
	 */
	private InputMode afterMessageMode;

	/**
	 * Create interactor.
	 * 
	 * @param name				name
	 * @param inputStream			input stream
	 * @param outputStream		output stream
	 * @param delivery			device for serialization and deserialization of
	 * 										messages
	 * @param pool				pool for messages
	 * @param startListener		listener of message handling start
	 * @param finishListener		listener of message handling finishing
	 * @param urgentHandler		urgent input handler
	 * @param logger				object for writing log
	 * @param executor			executor for interaction
	 */
	private Interactor(String name, InputStream inputStream,
			OutputStream outputStream, MessageDelivery delivery,
			MessagePool pool, OnStartListener startListener,
			OnFinishListener finishListener,
			UrgentInputHandler urgentHandler,
			ILogger logger, ExecutorService executor)
	{
		super();
		this.name = name;
		input = new DataInputStream(inputStream);
		output = new DataOutputStream(outputStream);
		this.startListener = startListener;
		this.finishListener = finishListener;
		this.urgentHandler = urgentHandler;
		this.logger = logger;
		this.delivery = delivery;
		this.pool = pool;
		this.executor = executor;
		inputQueue = new LinkedBlockingQueue<Message>();
		outputQueue = new LinkedBlockingQueue<Message>();
		active = false;
		skipped = false;
		lock = new ReentrantLock();
		inputMode = new AtomicReference<InputMode>(InputMode.MESSAGE);
	}

	/**
	 * Get input mode of the interactor.
	 * 
	 * @return input mode of the interactor.
	 */
	public InputMode getInputMode()
	{
		return inputMode.get();
	}

	/**
	 * Start interaction.
	 */
	public void interact()
	{
		// Flags are reset here, before the tasks start. finish() cancels exactly these three
		// futures.
		active = true;
		skipped = false;
		inputMode.set(InputMode.MESSAGE);
		inputTask = executor.submit(inputLoop);
		outputTask = executor.submit(outputLoop);
		urgentTask = executor.submit(startTask);
	}

	/**
	 * Send message out to specified output stream.
	 * 
	 * @param message message to send
	 */
	public void out(Message message)
	{
		lock.lock();
		try
		{
			// Once a skip after output is requested, further messages are dropped, so the final
			// message stays last.
			if (!skipped)
			{
				enqueueOutput(message);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Set input mode of the interactor.
	 * 
	 * @param inputMode input mode of the interactor
	 */
	public void setInputMode(InputMode inputMode)
	{
		this.inputMode.set(inputMode);
	}

	/**
	 * Finish interaction as soon as possible.
	 */
	public void skip()
	{
		logger.log(name + ": skip");
		executor.execute(skipTask);
	}

	/**
	 * Send message out to specified output stream
	 * and finish interaction when output of the message is finished.
	 * 
	 * @param message message to send
	 */
	public void skipAfterOut(Message message)
	{
		lock.lock();
		try
		{
			if (!skipped)
			{
				logger.log(name + ": skip after output");
				// skipped is set together with the enqueue under lock. scheduleSkipAfterOutput
				// checks both under the same lock, so finish is scheduled only after this message
				// has been written.
				skipped = true;
				enqueueOutput(message);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Send integer directly to output stream.
	 * 
	 * @param value outgoing integer
	 */
	public synchronized void urgentIntOut(int value)
	{
		try
		{
			// Bypasses the output queue: the value is written and flushed at once. A failure
			// schedules finish, as the loops do.
			synchronized (output)
			{
				output.writeInt(value);
				output.flush();
			}
		}
		catch (IOException e)
		{
			logger.log(name +
					": IO Exception occured during urgent int output: " + 
							e.getMessage());
			executor.execute(skipTask);
		}
	}

	/**
	 * Send long integer directly to output stream.
	 * 
	 * @param value outgoing long integer
	 */
	public synchronized void urgentLongOut(long value)
	{
		try
		{
			synchronized (output)
			{
				output.writeLong(value);
				output.flush();
			}
		}
		catch (IOException e)
		{
			logger.log(name +
					": IO Exception occured during urgent" +
					" long output: " + e.getMessage());
			executor.execute(skipTask);
		}
	}

	/**
	 * Read input according to the interactor's input mode.
	 * 
	 * @throws IOException if an input exception occurs
	 */
	private void readInputByMode() throws IOException
	{
		try
		{
			// The mode is read anew before each value, so setInputMode affects the next read, not
			// one already blocked. After a message, the mode taken before it was handed over is
			// used, so a mode its handler sets applies from the read after this one.
			InputMode inMode = (afterMessageMode != null) ? afterMessageMode : inputMode.get();
			afterMessageMode = null;
			switch (inMode)
			{
			case MESSAGE:
				readMessage();
				break;
			case URGENT_INT:
				readUrgentInt();
				break;
			case URGENT_LONG:
				readUrgentLong();
				break;
			}
		}
		catch (InterruptedException e)
		{
			logger.log(name + ": addition of message into input queue" +
					" has been interrupted");
			// Restoring the flag ends the input loop on its next check.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Read message.
	 * 
	 * @throws IOException if an input exception occurs
	 * @throws InterruptedException if interrupted while waiting
	 */
	private void readMessage() throws IOException, InterruptedException
	{
		Message message = delivery.receive(input);
		afterMessageMode = inputMode.get();
		if (null != message)
		{
			// The queue is unbounded, so put does not wait. A null from receive is skipped.
			inputQueue.put(message);
		}
	}

	/**
	 * Read integer directly from input stream.
	 * 
	 * @throws IOException if an input exception occurs
	 */
	private void readUrgentInt() throws IOException
	{
		int i = input.readInt();
		// Called on the input thread, before the next read starts.
		urgentHandler.handleUrgentInt(i, this);
	}

	/**
	 * Read long integer directly from input stream.
	 * 
	 * @throws IOException if an input exception occurs
	 */
	private void readUrgentLong() throws IOException
	{
		long l = input.readLong();
		urgentHandler.handleUrgentLong(l, this);
	}

	/**
	 * Write message to output stream.
	 */
	private void writeMessage() throws IOException
	{
		try
		{
			Message message = outputQueue.take();
			if (null != message)
			{
				synchronized (output)
				{
					delivery.send(message, output);
					output.flush();
				}
				// The message returns to the pool once written, so delivery must not keep it
				// afterwards.
				pool.recycle(message);
			}
		}
		catch (InterruptedException e)
		{
			logger.log(name + ": taking of message from output queue" +
					" has been interrupted");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Handle input message.
	 */
	private void handleInputMessage()
	{
		try
		{
			Message message = inputQueue.take();
			if (null != message)
			{
				message.handle(this);
				// The message is recycled as soon as handle returns, so a handler must not keep
				// it.
				pool.recycle(message);
			}
		}
		catch (InterruptedException e)
		{
			logger.log(name + ": taking of message from input queue" +
					" has been interrupted");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Finish interaction as soon as possible.
	 */
	private synchronized void finish()
	{
		logger.log(name + ": skipping");
		logger.log(name + ": active = " + active);
		// synchronized plus the active flag make this body run once per interact(), however many
		// skip paths fire. onFinish is called on the pool thread running finish.
		if (active)
		{
			active = false;
			cancelTask(inputTask);
			cancelTask(outputTask);
			cancelTask(urgentTask);
			finishListener.onFinish();
		}
	}

	/**
	 * Enqueue message for output.
	 * 
	 * @param message incoming message.
	 */
	private void enqueueOutput(Message message)
	{
		try
		{
			outputQueue.put(message);
		}
		catch (InterruptedException e)
		{
			logger.log(name + ": addition of output message into queue" +
					" has been interrupted");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Schedule skip after output.
	 */
	private void scheduleSkipAfterOutput()
	{
		lock.lock();
		try
		{
			// This is true only once the last message is written and the queue has drained; finish
			// then runs 666 ms later. The timeout is set before execute, which publishes it to the
			// task thread.
			final boolean skipIt = skipped && outputQueue.isEmpty();
			if (skipIt)
			{
				logger.log(name + ": perform skip after output");
				skipTimeout = 666;
				executor.execute(timeoutSkipTask);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Finish interaction in a specified timeout.
	 * 
	 * @param message message to send before forced skip.
	 * @param timeout timeout in milliseconds.
	 */
	public void skipAfterOut(Message message, long timeout)
	{
		lock.lock();
		try
		{
			if (!skipped)
			{
				logger.log(name + ": skip after output");
				logger.log(name + ": timeout milliseconds = " + timeout);
				skipped = true;
				enqueueOutput(message);
				forcedSkipTimeout = timeout;
				// The forced finish runs after timeout milliseconds even if the message has not
				// been written yet. Whichever finish comes first wins.
				executor.execute(forcedSkipTask);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Cancel specified task.
	 * 
	 * @param task task.
	 */
	private void cancelTask(Future<?> task)
	{
		final boolean taskFinalized = task.isDone() || task.isCancelled();
		if (!taskFinalized)
		{
			// cancel(true) interrupts the task's thread if it is running.
			task.cancel(true);
		}
	}

	/**
	 * Recycle messages from specified queue to the pool.
	 * 
	 * @param queue specified queue.
	 */
	private void recycleQueue(BlockingQueue<Message> queue)
	{
		while (!queue.isEmpty())
		{
			// The handler thread takes from the input queue concurrently, so poll can still return
			// null after the isEmpty check.
			Message message = queue.poll();
			if (null != message)
			{
				pool.recycle(message);
			}
		}
	}
}
