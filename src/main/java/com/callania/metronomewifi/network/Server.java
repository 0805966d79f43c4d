package com.callania.metronomewifi.network;

import android.os.AsyncTask;

import com.callania.metronomewifi.DJ;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.network.message.Broadcast;
import com.callania.metronomewifi.time.TimeKeeper;
import com.callania.metronomewifi.utils.SocketUtils;
import com.evnoza.arnold.framework.utils.Pool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.ClientServer;

/**
 * Implementation of client-server synchronization pattern.
 * 
 */
public class Server extends AsyncTask<Void, Integer, Void>
{
	public interface OnStartListener
	{
		/**
		 * The server starts.
		 * 
		 * @param port server port
		 */
		public void onStart(int port);
	}

	public interface OnStopListener
	{
		/**
		 * The server finishes.
		 */
		public void onStop();
	}

	/**
	 * Mechanism of time keeping.
	 */
	private final TimeKeeper timeKeeper;

	/**
	 * Thread for starting rhythm.
	 */
	private final DJ dj;

	/**
	 * Object for writing log.
	 */
	private final ILogger logger;

	/**
	 * Login of the server.
	 */
	private final String name;

	/**
	 * Address of the server, told to clients with its details.
	 */
	private final String serverAddress;

	/**
	 * The server is disconnected.
	 */
	private volatile boolean disconnected;

	/**
	 * Server socket.
	 */
	private ServerSocket serverSocket;

	/**
	 * Clients.
	 */
	private final List<ClientServer> clients;

	/**
	 * Clients pool.
	 */
	private final Pool<List<ClientServer>> clientPool;

	/**
	 * Client lock.
	 */
	private final Lock clientsLock;

	/**
	 * Listener of client finish.
	 */
	private final ClientServer.ClientFinishListener clientListener =
			new ClientServer.ClientFinishListener()
	{
		@Override
		public void onClientFinished(ClientServer client)
		{
			clientsLock.lock();
			try
			{
				ClientServer target = null;
				for (ClientServer current : clients)
				{
					// Clients are matched by identity, not equals(). A client accepted after
					// disconnect was never added, so it is simply not found.
					if (current == client)
					{
						target = current;
						break;
					}
				}
				if (null != target)
				{
					clients.remove(target);
				}
				// Once disconnect() has been requested, the last client to finish closes the
				// server socket. That makes the blocking accept() in doInBackground throw, which
				// ends the task.
				if (disconnected && clients.isEmpty())
				{
					closeServerSocket();
				}
			}
			finally
			{
				clientsLock.unlock();
			}
		}
	};

	/**
	 * Executor for client-servers.
	 */
	private final Executor executor;

	/**
	 * Listener of the server start.
	 */
	private final OnStartListener startListener;

	/**
	 * Listener of the server stop.
	 */
	private final OnStopListener stopListener;

	/**
	 * Create the server.
	 * 
	 * @param name server login
	 * @param serverAddress server address, told to clients
	 * @param timeKeeper mechanism of time keeping
	 * @param dj thread for starting rhythm
	 * @param logger object for writing log
	 * @param startListener listener of server start
	 * @param stopListener listener of server stop
	 * @param executor executor for client-servers
	 */
	public Server(String name, String serverAddress, TimeKeeper timeKeeper,
			DJ dj, ILogger logger,
			OnStartListener startListener, OnStopListener stopListener,
			Executor executor)
	{
		super();
		this.name = name;
		this.serverAddress = serverAddress;
		this.timeKeeper = timeKeeper;
		this.dj = dj;
		this.logger = logger;
		disconnected = false;
		this.startListener = startListener;
		this.stopListener = stopListener;
		this.executor = executor;
		clients = new ArrayList<ClientServer>();
		clientPool = createClientPool();
		clientsLock = new ReentrantLock();
		this.logger.log("Server: created");
	}

	/**
	 * Set broadcast for all connected clients.
	 */
	public void broadcastPlay()
	{
		broadcast(Broadcast.Action.BROADCAST_PLAY);
	}

	/**
	 * Set broadcast for all connected clients.
	 */
	public void broadcastStop()
	{
		broadcast(Broadcast.Action.BROADCAST_STOP);
	}

	/**
	 * Disconnect the server and all connected clients.
	 */
	public void disconnect()
	{
		logger.log("Server: disconnect");
		// The flag is set before the snapshot, so a client accepted from now on is not added to
		// clients and is disconnected right after serve().
		disconnected = true;
		logger.log("Server: disconnecting clients");
		List<ClientServer> actualClients = clientPool.newObject();
		clientsLock.lock();
		try
		{
			actualClients.addAll(clients);
		}
		finally
		{
			clientsLock.unlock();
		}
		// With no clients, nothing will ever call onClientFinished, so the socket must be closed
		// here to stop the accept loop.
		if (actualClients.isEmpty())
		{
			closeServerSocket();
		}
		else
		{
			// Clients are called on a copy outside clientsLock, so onClientFinished can remove
			// entries while this loop runs.
			for (ClientServer client : actualClients)
			{
				client.disconnect();
			}
		}
		// The list is cleared before going back to the pool, so the next borrower starts empty and
		// no client stays referenced.
		actualClients.clear();
		clientPool.free(actualClients);
	}

	/**
	 * Set broadcast for all connected clients.
	 * 
	 * @param action action.
	 */
	private void broadcast(Broadcast.Action action)
	{
		List<ClientServer> actualClients = clientPool.newObject();
		clientsLock.lock();
		try
		{
			actualClients.addAll(clients);
		}
		finally
		{
			clientsLock.unlock();
		}
		for (ClientServer client : actualClients)
		{
			client.broadcast(action);
		}
		actualClients.clear();
		clientPool.free(actualClients);
	}

	/**
	 * Create clients pool.
	 * 
	 * @return clients pool.
	 */
	private Pool<List<ClientServer>> createClientPool()
	{
		Pool.PoolObjectFactory<List<ClientServer>> factory = 
				new Pool.PoolObjectFactory<List<ClientServer>>()
		{
			@Override
			public List<ClientServer> createObject()
			{
				return new ArrayList<ClientServer>();
			}
		};
		final int poolSize = 16;
		Pool<List<ClientServer>> pool =
				new Pool<List<ClientServer>>(factory, poolSize);
		return pool;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		serverSocket = null;
		try
		{
			// Port 0 lets the system pick a free port. It reaches startListener on the UI thread
			// through onProgressUpdate.
			serverSocket = new ServerSocket(0);
			publishProgress(serverSocket.getLocalPort());
			logger.log("Server: server socket:\n" +
					serverSocket.toString());
			int clientNumber = 0;
			// The loop ends only through an IOException, normally the one accept() throws after
			// closeServerSocket runs on another thread.
			while (true)
			{
				logger.log("Server: waiting for connection");
				Socket clientSocket = serverSocket.accept();
				logger.log("Server: client socket created:\n" +
						clientSocket.toString());
				++clientNumber;
				ClientServer clientServer = new ClientServer(
						executor, clientSocket, timeKeeper, dj, logger,
						clientNumber, name, serverAddress, clientListener);
				clientsLock.lock();
				try
				{
					// After disconnect no client is added, so its finish callback finds nothing to
					// remove.
					if (!disconnected)
					{
						clients.add(clientServer);
					}
				}
				finally
				{
					clientsLock.unlock();
				}
				clientServer.serve();
				if (disconnected)
				{
					clientServer.disconnect();
				}
			}
		}
		catch (IOException e)
		{
			logger.log("Server: exception:\n" + e.toString());
		}
		finally
		{
			// This runs on every exit. A second close is harmless because closeServerSocket checks
			// isClosed first.
			closeServerSocket();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		logger.log("Server: stop");
		// This runs on the UI thread after doInBackground has returned, by which time the server
		// socket has been closed.
		stopListener.onStop();
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		// Only one value is ever published: the listening port.
		int port = values[0];
		startListener.onStart(port);
	}

	/**
	 * Close server socket.
	 */
	private void closeServerSocket()
	{
		// This can be reached from disconnect, onClientFinished and doInBackground, so an already
		// closed socket is skipped.
		if (null != serverSocket && !serverSocket.isClosed())
		{
			if (SocketUtils.closeSocket(serverSocket))
			{
				logger.log("Server: server socket is closed");
			}
			else
			{
				logger.log("Server: failed to close server socket");
			}
		}
	}
}
