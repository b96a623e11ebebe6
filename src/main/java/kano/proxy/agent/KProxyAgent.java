/*
 * Starts the local agent: it makes sure the controller singleton exists, opens a server socket on
 * the port the controller reports, and hands each accepted client socket to a ProxyClient on its
 * own daemon thread. Any exception, including a failure to bind the port, is logged and ends the
 * process with status 1.
 */
package kano.proxy.agent;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

public class KProxyAgent 
{
  /**
   * Read when the instance is created, so the controller must already be available; main calls
   * getInstance before constructing the agent.
   */
  private int port = ProxyAgentController.getInstance().getKproxyPort();
  private ServerSocket serverSocket  = null;
   
  public static void main (String[] args)
  {
     ProxyAgentController.getInstance();
     
	 KProxyAgent c = new KProxyAgent ();
	 try {
      c.serverSocket = new ServerSocket(c.port);
      while (true)
      {
    	  java.util.logging.Logger.getLogger(c.getClass().getName()).info("listening at port " + c.port);
          Socket socket = c.serverSocket.accept ();
          java.util.logging.Logger.getLogger(c.getClass().getName()).info("Socket opened");
          Thread clientThread = new Thread(new kano.proxy.agent.ProxyClient(socket));
          java.util.logging.Logger.getLogger(c.getClass().getName()).info("Thread created");

          // This thread will not prevent the application from exiting:
          clientThread.setDaemon(true);

        // start the thread:
          clientThread.start();
          java.util.logging.Logger.getLogger(c.getClass().getName()).info("Thread started");
          
      }
	  }
	  catch (Exception e){
		  java.util.logging.Logger.getLogger("main").log(Level.SEVERE, "Error launching agent", e);
		  System.exit(1);
	  }
  }
}
