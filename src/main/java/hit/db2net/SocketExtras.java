package hit.db2net;

import hit.db2compression.Compressor;
import hit.db2compression.LzCompressor;
import hit.db2io.CompressedInputStream;
import hit.db2io.CompressedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class SocketExtras {
	
	/** The master socket to the DB2/Server */
	private Socket socket = null;
	/** The master input stream */
	private InputStream input = null;
	/** The master outpu stream */
	private OutputStream output = null;
	
	
	
	/**
	 * The socket is given already connected.
	 * <br> The 'options' param is a space or comma delimited list of options. Options affect
	 * the socket's stream specialization. Default is the socket's plain input and
	 * output stream.
	 * <br> The recognized option keywords are:
	 * <ul>
	 * <li> <b>compress</b> - use the default hit.db2compression driver (i.e. LzCompressor) to compress
	 * traffic between us and the server.
	 * <li> any classname - forces to instantiate given hit.db2compression.Compressor.
	 * </ul>
	 */
	public SocketExtras( Socket socket, String options) throws IOException {
		
		boolean http = false, httpServer = false;
		Compressor compressor = null;
		
		if ( options != null ) {
			StringTokenizer toks = new StringTokenizer( options, " ,\t\n\r" );
			while ( toks.hasMoreTokens() ) {
				String tok = toks.nextToken();
				
				if ( "compress".equalsIgnoreCase( tok ) ) {
					compressor = new LzCompressor();
				} else
				if ( "http".equalsIgnoreCase( tok ) ) {
					http = true;
				} else
				if ( "httpserver".equalsIgnoreCase( tok ) ) {
					httpServer = true;
				} else {
					// Default, try load option as a Compressor class.
					Object o = null;
					try {
						o = Class.forName( tok ).newInstance();
					} catch ( Exception e ) {
						System.err.println("SocketExtras - couldn't understand the '" + tok + "' option.");
					}
					if ( o != null && o instanceof Compressor ) {
						compressor = (Compressor) o;
					}
				}
			}
		}
		
		initStreams(socket, compressor);
	}
	
	private void initStreams(Socket s, Compressor c) throws IOException {
    	socket = s;
		input = s.getInputStream();
		output = s.getOutputStream();
		
		// If requred, put compression stuff
		if ( c != null ) {
			input = new CompressedInputStream( input, c );
			output = new CompressedOutputStream( output, c );
		}
	}
	
	public Socket getSocket() {
		return socket;
	}

	public InputStream getInputStream() {
		return input;
	}
	
	public OutputStream getOutputStream() {
		return output;
	}
	
	public synchronized void close() throws IOException {
		IOException e = null;
		try {
			input.close();
		} catch ( IOException ex ) {
			e = ex;
		}
		try {
			output.close();
		} catch ( IOException ex ) {
			e = ex;
		}
		try {
			socket.close();
		} catch ( IOException ex ) {
			e = ex;
		}
		if ( e != null ) {
			throw e;
		}
	}
	
	public String toString() {
		return "SocketExtras[" + input + "," + output + "]";
	}

}
