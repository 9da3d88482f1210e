package com.talrazo.metrics.dc.udp;

import com.talrazo.metrics.MetricsInitializer;
import com.talrazo.metrics.MetricsPushTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.logging.Level;

public class UDPReceiver{
	 /**
     * buffer size is equal to 1024.
     */
	private static final int BUFFER_SIZE = 1024;
	
    /**
     * {@link DatagramSocket} to represent the socket.
     */
    private DatagramSocket datagramSocket = null;
    
    /**
     * {@link DatagramPacket} to represent the packet.
     */
    private DatagramPacket datagramPacket = null;
	/**
	 * Builds the singleton when the class loads, so the socket is bound before the first explicit
	 * call.
	 */
	private static UDPReceiver instance=getInstance();

	/**
	 * Read once at class load. Later changes to the setting do not stop receiveAlways.
	 */
	private static boolean receive=MetricsInitializer.isUdpReceiver();
	
	public static UDPReceiver getInstance() {
		try {
			if(instance==null)
				instance = new UDPReceiver(MetricsInitializer.getUdpHost(),MetricsInitializer.getUdpPort());
		} catch (Exception e) {
			// On failure the instance stays null, and the next getInstance call tries again.
			MetricsInitializer.getLogger().log(Level.SEVERE,"Exception in UDPReceiver getInstance"+e.getMessage());
		}
		return instance;
    }

	
	/**
     * This method is used to provide the details of the socket to
     * listen to and receive data from.
     * 
     * @param host this variable indicate the host name.
     * @param port this variable indicate the port number.
     * @throws Exception to indicate any error.
     */
    private UDPReceiver(final String host, final int port) throws Exception{
         // Binds the port on every local address. The host is used only in the log line.
         datagramSocket = new DatagramSocket(port);
        // Datagrams longer than 1024 bytes are truncated to this buffer.
        byte[] receiveData = new byte[BUFFER_SIZE];
        MetricsInitializer.getLogger().log(Level.INFO,"Listening on udp:%s%n",new InetSocketAddress(host, port));
        datagramPacket = new DatagramPacket(receiveData, receiveData.length);
    }
    
    /**
     * Receives one packet and adds its newline-separated lines to the
     * push queue, named as local calls are and never sent again.
     * 
     * @throws Exception to indicate any exception.
     */
    public void receive() throws Exception {
	
    	datagramSocket.receive(datagramPacket);
        // getLength limits the text to this packet's bytes, so leftovers from a longer earlier
        // packet are excluded.
        String[] lines = new String(datagramPacket.getData(),0, datagramPacket.getLength()).split("\\n");
        MetricsPushTask.pushDataToDoDC(false, lines);
    }
   
	/**
     * Keeps receiving packets while receiving is enabled.
     * 
     * @throws Exception to indicate any exception.
     */
    public void receiveAlways() throws Exception {
	
		// An exception from receive leaves the loop and propagates.
		while(receive)
		{     
			receive();
		}
    }
    
    /**
     * This method is used to receive a single data packet on every call.
     * 
     * @return string value.
     * @throws Exception to indicate any exception.
     */
    public String receiveSingleData() throws Exception {
		
			datagramSocket.receive(datagramPacket);
	        String sentence = new String(datagramPacket.getData(), 
	                                     0, 
	                                     datagramPacket.getLength());
	        return sentence;
    }

}
