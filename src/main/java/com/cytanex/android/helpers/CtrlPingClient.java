/*
 * Measures link quality to the push server over UDP. startQualityTest starts a worker thread that
 * resolves the host, picks a port and runs startPingClient, which opens a socket and starts
 * PingServerListener to record every datagram that arrives. It then sends numbered packets about
 * 19 ms apart, waits up to about 5 s for the echoes, stops the listener and computes loss and min,
 * median and max delays. The _testStarted flag is shared by the caller, the worker and the
 * listener: startQualityTest sets it, and it is cleared by the worker's finally block, by
 * forceStopQualityTest, or by disabling. Every outcome is stored as the last result and passed to
 * the registered listeners.
 */
package com.cytanex.android.helpers;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class CtrlPingClient {
	private static final String THIS_FILE = "PingClient";
	/**
	 * Fixed payload appended after the sequence number, so that each echo can be matched as a
	 * whole string against the keys of sentMap.
	 */
	private static final String dummyData = "OoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOoOOOOooOOoOooOoOooOo";
	/**
	 * Picks the element in the middle of the sorted delays, so the reported "means" delay is a
	 * median and not an average.
	 */
	private static final double _percentileMeansValue = 0.5;
	/**
	 * Receive timeout in ms; without it the listener could stay blocked in receive and never check
	 * its exit condition.
	 */
	private static final int UDPTIMEOUT = 2000;
	
	private boolean	_disabledTemporarily = false;
	/**
	 * -1 until the first result; after that it holds the wall-clock time in ms at which the last
	 * result was fired, not an elapsed duration.
	 */
	private long _timeSinceLastResult = -1;
	private CtrlPingClientResult _LastResult = null;
	
	/**
	 * Disabling clears _testStarted, which ends a running send loop and the listener. Until the
	 * flag is set back to false, startQualityTest only fires a "Disabled Temporarily" error
	 * result.
	 */
	public void setDiabledTemporarily(boolean p_disabledTemporarily) {
		_disabledTemporarily = p_disabledTemporarily;
		if (_disabledTemporarily){
			// stops any running test
			forceStopQualityTest();
		}
	}
	
	public boolean isDisabledTemporarily() {
		return _disabledTemporarily;
	}
	
	public long getTimeSinceLastResult() {
		return _timeSinceLastResult;
	}

	public CtrlPingClientResult getLastResult(){
		return _LastResult;
	}

	/**
	 * The timestamp is taken when the packet is built, right before it is sent.
	 */
	class PingDataPacket{
		public long _timeStamp = System.currentTimeMillis();
		public byte[] _data;
		
		public PingDataPacket(byte[] in){
			_data = in;
		}
	}

	/**
	 * The timestamp is taken when the listener wraps the datagram, just after receive returns.
	 */
	class PingDataNetPacket{
		public long _timeStamp = System.currentTimeMillis();
		public DatagramPacket _data;
		
		public PingDataNetPacket(DatagramPacket in){
			_data = in;
		}
	}
	
	class PingServerListener implements Runnable{

		@Override
		public void run() {
			Log.i(THIS_FILE, "Thread Ping Client Listening Ready");
			// Runs until stopPingClient clears _thPingClient or the test flag drops; each pass
			// receives into a fresh 200-byte buffer so that stored packets do not share a buffer.
			while(_thPingClient == Thread.currentThread() && _testStarted){
				try{
					byte[] anotherData = new byte[200];
					DatagramPacket dataPacket = new DatagramPacket(anotherData, anotherData.length);
					_socket.receive(dataPacket);

					PingDataNetPacket item = new PingDataNetPacket( dataPacket) ;
					_receivedOrder.add(item);
					
				} catch (IOException e){
					// this is ok! timeout tolerant
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			Log.i(THIS_FILE, "Thread Ping Server Listening exited");
		}
	};
	
	/**
	 * The listener compares itself against this field, so setting it to null is what stops the
	 * listener's loop.
	 */
	private Thread _thPingClient; // unified: listener and talker
	private DatagramSocket _socket;
	private static CtrlPingClient _instance = new CtrlPingClient( );
	
	private List<CtrlPingClientListener> _listeners= new ArrayList<CtrlPingClientListener> ();
	
	private CtrlPingClient ( ) {}
	
	public static CtrlPingClient getInstance( ){ 
		return _instance;
	}
	
	synchronized public void addPingListener( CtrlPingClientListener p_listener ) {
		_listeners.add( p_listener );
	}
	
	synchronized public void removePingListener( CtrlPingClientListener p_listener ) {
		_listeners.remove( p_listener );
	}

	/**
	 * Filled by the listener thread; cleared at the start of each run and again once its results
	 * are computed.
	 */
	private ArrayList<PingDataNetPacket> _receivedOrder = new ArrayList<PingDataNetPacket>();
	private boolean	_testStarted = false;

	public boolean isTestInProgress() {
		return _testStarted;
	}
	
	/**
	 * Returns at once; the result reaches listeners later, on the worker thread. A call made while
	 * a test is already running does nothing.
	 */
	public void startQualityTest(final int p_nbrData){

		if (_disabledTemporarily){
			CtrlPingClient.this._fireResult(new CtrlPingClientResult("Disabled Temporarily"));
			return;
		}
		
		if (!_testStarted){
			Log.i(THIS_FILE, "Ping test started");
			_testStarted = true;
			Thread pingServerTest = new Thread ( new Runnable() {	
				
				@Override
				public void run() {
					// Math.random()*21 truncates to 0–20, so the port falls in 19980–20000.
					int randport = 19980+ (int)(Math.random()*21);
					try {
						Log.i(THIS_FILE, "startQualityTest on port: "+randport);
						// Host resolution happens on the worker thread; if it fails, the exception
						// message becomes the error string of the result.
						CtrlPingClientResult res = startPingClient( InetAddress.getByName(PushAppHelper.getInstance().pushAppServerHostname), randport, p_nbrData); // launcher: listener and talker
						CtrlPingClient.this._fireResult( res );
					} catch ( Exception e ) {
						e.printStackTrace();
						CtrlPingClientResult res = new CtrlPingClientResult( e.getMessage() );
						CtrlPingClient.this._fireResult( res );
						Log.i(THIS_FILE, "Ping test error: "+e.getMessage());
					}finally {
						// Clearing the flag here, whatever the outcome, is what lets a later
						// startQualityTest run again.
						_testStarted = false;
						Log.i(THIS_FILE, "Ping test finished");
					}
				}
			});
			pingServerTest.start();
		}
	}
	
	/**
	 * Iterating over a copy lets a listener remove itself during its callback. An exception thrown
	 * by one listener is printed and does not stop the others from being called.
	 */
	synchronized private void _fireResult( CtrlPingClientResult p_result ) {
		_timeSinceLastResult = System.currentTimeMillis();
		_LastResult = p_result;
		
		for ( CtrlPingClientListener item : new ArrayList<CtrlPingClientListener>( _listeners ) ) { // a listener may remove itself
			try{
				item.pingResult( p_result );
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private CtrlPingClientResult startPingClient( InetAddress pushAppIPServer, int port, int p_nbrPacket ) throws Exception {
		// A non-null socket means an earlier run has not yet reached its finally block.
		if ( _socket != null ) {
			throw new Exception( "Not ready!" );
		}
		
		Map<String, PingDataPacket> sentMap = new HashMap<String, PingDataPacket>();
		List<PingDataPacket> sentOrder = new ArrayList<PingDataPacket>();
		
		_receivedOrder.clear();
		
		_socket = new DatagramSocket ( );
		
		try {
			
			_socket.setSoTimeout( UDPTIMEOUT );

			// create the server listener
			_thPingClient = new Thread( new PingServerListener() ); // listener start
			_thPingClient.setName( "Ping Server ListenSocket" );
			_thPingClient.start();
			int connectionType = 0;
			try{
				// Stays 0 when there is no active network info or when the lookup throws.
				connectionType = ConnectionHelper.getInstance().getActiveNetworkInfo().getType();
			}catch(Exception e){
				//do nothing
			}
			
			// Sequence numbers start at 1000, so 50 packets carry "1000"…"1049" followed by the
			// payload; because each key is unique, sentMap.size() equals the number of packets
			// actually sent.
			final int firstSequence = 1000;
			
			try {
				for (int i=firstSequence;i<p_nbrPacket+firstSequence && _testStarted;i++){
					String dataString = Integer.toString(i)+dummyData;
					
					byte [] arrBytestosend = dataString.getBytes("UTF-8");
					
					PingDataPacket item = new PingDataPacket(arrBytestosend);
					_socket.send(new DatagramPacket(item._data, item._data.length, pushAppIPServer, port));
					sentMap.put(dataString, item);
					sentOrder.add(item);
					LockSupport.parkNanos(19*1000000);
				}
			} catch (Exception e) {
				// a send failure ends the sending phase; results are computed on what was sent
				e.printStackTrace();
			}
			
            // A stop during sending returns a result whose fields are all -1, which getQuality
            // reports as FAILED.
            if (!_testStarted){
            	// abort sending data
            	return new CtrlPingClientResult( );
            }
			
			int count = 0;
            
			// Waits at most 10 × 500 ms, and leaves early as soon as the arrival count equals the
			// sent count.
			while (count < 10){
				if (_receivedOrder.size() != sentOrder.size()){
					// wait for the listener to finish receiving packets
					Thread.sleep( 500 );
					count++;
				} else {
					count = 10; // exit loop
				}
			}
			
			// Once this returns the listener has exited, so _receivedOrder no longer changes while
			// it is read below.
			stopPingClient(); // timeout and drop the listener
			
			long lostPacket = 0;
				
			ArrayList<Long> respTime = new ArrayList<Long>();
			
			for (PingDataNetPacket received : _receivedOrder){
				
				byte[] realData = new byte[received._data.getLength()];
				System.arraycopy(received._data.getData(), 0, realData, 0, received._data.getLength());
				String recData = new String(realData, "UTF-8");
				
				// Arrivals whose payload matches no sent string are counted as lost; that count
				// stands only when the arrival and sent totals are equal, because a mismatch
				// replaces it with their difference below.
				PingDataPacket sentPacket = sentMap.get(recData);
				if (sentPacket == null){
					Log.i(THIS_FILE, "missing data: "+recData );
					lostPacket++;
					continue;
				}
				// Delay in ms from the send timestamp to the receive timestamp.
				respTime.add( received._timeStamp - sentPacket._timeStamp);
			}
			
			Collections.sort(respTime);

			if (_receivedOrder.size() != sentOrder.size()){
				lostPacket = sentOrder.size() - _receivedOrder.size();
			}
			
			// The result is "unreachable" when a send failure ended the loop before all requested
			// packets went out, or when no echo matched.
			if (sentMap.size() != p_nbrPacket || respTime.size() == 0){
				_receivedOrder.clear();
				sentMap.clear(); // for safety
				sentOrder.clear(); // for safety
				return new CtrlPingClientResult( "unreachable" );
			} else {
				
				_receivedOrder.clear(); // for safety
				sentMap.clear(); // for safety
				sentOrder.clear(); // for safety
				
				// Example: sorted delays [20, 22, 25, 30, 31, 40, 90] give index 3, so the median
				// is 30, the min 20 and the max 90; with 4 delays the index is 2, the upper of the
				// two middle values.
				int keyIndex = (int)(respTime.size() * _percentileMeansValue);
				return new CtrlPingClientResult( p_nbrPacket, lostPacket, respTime.get(0), respTime.get(respTime.size()-1), respTime.get(keyIndex), connectionType  );
			}
		} finally {
			// Runs on every exit path. Setting _socket to null lets the next run pass the "Not
			// ready!" check.
			try {
				_socket.close(); // listener: end!
			} catch ( Exception e ) { }
			_socket = null;
		}
	}

	/**
	 * Only clears the flag; the send loop sees it before its next packet, and the listener sees it
	 * after its current receive returns or times out.
	 */
	public void forceStopQualityTest () {
		_testStarted = false;
	}
	
	private void stopPingClient()
	{
		// _thPingClient is cleared before the socket is closed, so the listener's loop test fails
		// as soon as its receive returns.
		Thread listener = _thPingClient;
		_thPingClient = null;
		// Closing the socket unblocks the listener's pending receive, then wait for it to end.
		_socket.close();
		try {
			listener.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
