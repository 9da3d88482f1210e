package com.talrazo.metrics.dc.udp;

import com.talrazo.metrics.MetricsInitializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;

public class UDPSender {

	/**
	 * {@link ByteBuffer} to store the messages.
	 */
	private ByteBuffer sendBuffer;

	/**
	 * {@link InetSocketAddress} to store the socket details.
	 */
	private final InetSocketAddress socketAddress;

	/**
	 * {@link DatagramChannel} to represent the datagram channel.
	 */
	private final DatagramChannel datagramChannel;
	/**
	 * buffer size is equal to 4096.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Built at class load. If construction fails, instance stays null until a later getInstance
	 * succeeds.
	 */
	private static UDPSender instance = getInstance();

	public static UDPSender getInstance() {
		try {
			if (instance == null)
				instance = new UDPSender(MetricsInitializer.getUdpHost(), MetricsInitializer.getUdpPort());
		} catch (Exception e) {
			MetricsInitializer.getLogger().log(Level.SEVERE, "Exception in UDPSender getInstance" + e.getMessage());
		}
		return instance;
	}

	/**
	 * Creates a sender for the UDP socket at the given host and port.
	 *
	 * @param host hostname as string.
	 * @param port port number as int.
	 * @throws UnknownHostException - if the IP address of a host could not be
	 *                              determined.
	 * @throws IOException          - if I/O errors occur
	 */
	private UDPSender(String host, int port) throws UnknownHostException, IOException {
		this(InetAddress.getByName(host), port);
	}

	/**
	 * Creates a sender for the UDP socket at the given address and port.
	 *
	 * @param host host address.
	 * @param port port number as int.
	 * @throws IOException - if an I/O error occurs while opening or configuring
	 *                     the datagram channel
	 */
	private UDPSender(InetAddress host, int port) throws IOException {
		// The host name is resolved once, here, and not looked up again.
		this.socketAddress = new InetSocketAddress(host, port);
		sendBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		datagramChannel = DatagramChannel.open();
		// In non-blocking mode a send with no room in the socket buffer writes nothing and the
		// datagram is lost.
		datagramChannel.configureBlocking(false);
		datagramChannel.setOption(StandardSocketOptions.SO_RCVBUF, BUFFER_SIZE);
	}

	/**
	 * Sends the given messages, each followed by a newline, as one datagram.
	 *
	 * @param stats list of messages to be sent.
	 */
	public void send(String... stats) {
		try {
			// All messages go into one datagram, each ending in "\n", which matches the receiver's
			// line split.
			StringBuffer buf = new StringBuffer();
			for (String str : stats) {
				buf.append(str + "\n");
			}
			byte[] data = buf.toString().getBytes("utf-8");
			// The payload must fit in 4096 bytes. A larger one throws BufferOverflowException,
			// which is not caught here. The buffer is shared, so send must not run concurrently.
			sendBuffer.put(data);
			sendBuffer.flip();
			datagramChannel.send(sendBuffer, socketAddress);
			// Resets the limit to capacity and the position to zero for the next call.
			sendBuffer.limit(sendBuffer.capacity());
			sendBuffer.rewind();
		} catch (IOException e) {
			MetricsInitializer.getLogger().log(Level.SEVERE, "Exception in UDPSender send" + e.getMessage());
		}
	}
}
