package com.solmevia.net;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.ServiceWaiter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The <CODE>NetServiceWaiter</CODE> class waits until a network
 * service accepts connections on a host and port.
 *
 **/
public class NetServiceWaiter
extends ServiceWaiter {
    public static final long
    TimeLimit = 30L*1000L;

    public boolean isUp() {
	up = false;
	if (! up) {
	    Socket socket = null;
	    try {
		socket = new Socket(host,port);
		getLog().println(getName()+": Connection accepted by server");
		up = true;
	    } catch (UnknownHostException uhe) {
		getLog().println(getName()+": Host unknown: "+uhe.getMessage());
	    } catch (ConnectException ce) {
		getLog().println(getName()+": Connection refused");
	    } catch (IOException ioe) {
		getLog().println(getName());
		getLog().print(ioe);
	    } finally {
		try {
		    if (socket != null) {
			getLog().println(getName()
				+": NOTICE: Connection intentionally dropped");
			socket.close();
		    }
		} catch (IOException ioe) {
		    getLog().println(getName());
		    getLog().print(ioe);
		}
	    }
	}

	return up;
    }

    /**
     * Waits until service is up or <CODE>TimeLimit</CODE>
     * milliseconds pass.
     * @return <CODE>true</CODE> if service is up
     **/
    public boolean waitForService() {
	getLog().println(getName()+": waiting until this service is up");
	isUp();
	return super.waitForService();
    }

    /**
     * Waits until service is down or <CODE>TimeLimit</CODE>
     * milliseconds pass.
     **/
    public boolean waitForServiceDown() {
	getLog().println(getName()+": waiting until this service is down");
	isUp();
	return super.waitForServiceDown();
    }

    protected Log getLog() { return log; }

    public NetServiceWaiter(String name,String host,int port) {
	super(name,TimeLimit);

	init();

	this.host = host;

	this.port = port;

	getLog().println(getName()
		+": waiting for host "+host
		+", port "+port
		+", millseconds "+TimeLimit);
    }

    private final void init() {
	up = false;
    }

    /**
     * Host name.
     **/
    private String host;

    /**
     * Port number.
     **/
    private int port;

    private boolean up;

    private static Log log = new LogFile();
}
