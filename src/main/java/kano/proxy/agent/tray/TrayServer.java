/*
 * Binds a loopback server socket so that a second agent cannot start on the same port. On a
 * background task it accepts one tray client, greets it, and reads bracketed commands line by
 * line, passing show and exit to the listener. Messages to the tray use the same framing as
 * [msg|title|text] lines. Errors while accepting or handling the client end the process.
 */
package kano.proxy.agent.tray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import kano.proxy.agent.error.AgentException;
import kano.proxy.http.TaskExecutor;

public final class TrayServer implements Runnable{
	
	private ServerSocket serverSocket = null;
	private int             port   = 4444;
	private BufferedReader  reader = null;
	private BufferedWriter writer = null;
	private TrayListener listener = null;
	private boolean connected = false;

	public TrayServer( int port , TrayListener listener) {
	    this.port = port;
	    this.listener = listener;
	}

	public final void start() {

		try {
			// Listens on loopback only, with a backlog of 50. Any bind failure, such as the port
			// being in use, is reported as another running instance.
			serverSocket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
				
		}catch(Exception e) {
			throw new AgentException("There is another instance of KProxy Agent running");
		}

		TaskExecutor.getInstance().execute(this);
	}

	public final void run() {

		try {
			Logger.getLogger(getClass().getName()).info("listening at port " + port);
			// Only one accept call is made, and handleClient loops for the life of the connection.
			Socket clientSocket = serverSocket.accept();
  
			Logger.getLogger(getClass().getName()).info("Tray Server connected");
			
			// Set only after a client connects, so isConnected stays false until the tray
			// attaches.
			connected = true;
			
			handleClient( clientSocket );

		}catch(Throwable t) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Connection ended" , t);
			// The exit status is zero even after an error.
			System.exit(0);
		}
	}
  
	private void handleClient( Socket clientSocket ) throws IOException {
		reader = new BufferedReader(new InputStreamReader(
			clientSocket.getInputStream()));
		
		writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

		String message = "";
		
		sendMessage("KProxy Agent", "KProxy Agent started!");

		while ( true ) {

			String data = reader.readLine();
			
			// Each line is appended with no separator to the unparsed remainder, so one command
			// can span several reads.
			message = message + data;
			
			message = handleMessage(message);	
		}
	}

	/**
	 * Handles bracketed commands such as "[show]" or "[exit]" and
	 * returns the part of the message that was not consumed.
	 */
	private String handleMessage(String message)  {
		
		try {
			message = message.trim();
			
			if(message.length() == 0) {
				return "";
			}
			
			if(!message.startsWith("[")) {
				throw new Exception("Invalid message " + message + 
					". '[' expeted at 0: " + message);
			}
			
			// For example, [show][ex yields command show and remainder [ex, which returns
			// unchanged once the recursion finds no ] and no second [. Input like [ab[cd with no ]
			// is rejected.
			int i = message.indexOf(']');
			
			if(i == -1) {
				i = message.indexOf('[', 1);
				
				if(i != -1) {
					throw new Exception("Invalid message " + message + 
					". ']' expected at " + i);
				}
				else {
					return message;
				}
			}
			
			String command = message.substring(1, i);
			
			// Since ] was found, i is below the length and this always runs. When ] is the last
			// character, the remainder is empty and the recursion returns "".
			if(message.length() > i) {
				message = message.substring(i + 1);
			}
			
			// Unknown commands, including an empty [], are dropped without error.
			if(command.equals("exit")) {
				listener.exit();
			}
			else if(command.equals("show")) {
				listener.show();
			}
			
			return handleMessage(message);

		}catch(Throwable t) {
			// Throws the caught throwable itself, unwrapped, up through handleClient to run, which
			// logs it and exits.
			throw TrayServer.<RuntimeException>rethrow(t);
		}
	}
	
	public final void sendMessage(String title, String message) {
		try{
			// Writes one framed line and flushes. The writer is null until a client connects, so
			// an earlier call fails in the inner catch and is only logged.
			String line = "msg|" + title + "|" + message;
			
			try {
				writer.write("[" + line + "]\n");
				writer.flush();
			}catch(Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
					"Can't send message to tray " + line , e);
			}
		}
		catch(Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
					"Can't send message to tray " + title + "|" + message , e);
		}
	}

	public final boolean isConnected() {
		return connected;
	}

	// Rethrows the original throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so checked throwables pass through without a throws
		// clause. The return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
