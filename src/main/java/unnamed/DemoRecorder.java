/*
 * Records the stream of bytes passed through playOrRecordByte and replays it later. A recording is
 * kept in a record store as two records: record 1 holds the 8-byte start time and record 2 holds
 * the bytes. startRecording clears the old store and allocates a 5000-byte buffer, stopRecording
 * writes the data out and returns to normal mode, and loadDemo reads both records back and
 * switches to playback.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class DemoRecorder {
	public final String recordStoreName = "Goldminer Demo";
	public final int maxDemoBytes = 5000;
	public int state;
	public byte[] demoData;
	public int position;
	public long startTime;
	public static final int NORMAL_STATE = 0;
	public static final int PLAYBACK_STATE = 1;
	public static final int RECORDING_STATE = 2;
	public DemoRecorder() {
		state = NORMAL_STATE;
		position = 0;
		startTime = System.currentTimeMillis();
	}
	public boolean loadDemo() {
		RecordStore rs=null;
		try {
			// Opening with create set to false throws when no demo store exists; that lands in the
			// catch and the method returns false.
			rs=RecordStore.openRecordStore(recordStoreName,false);
			if(rs.getNumRecords() != 0) {
				ByteArrayInputStream bs = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream is = new DataInputStream(bs);
				startTime = is.readLong();
				demoData = rs.getRecord(2);
				rs.closeRecordStore();
				state = PLAYBACK_STATE;
				position=0;
				return true;
			}
			rs.closeRecordStore();
		}catch(Exception exc) {
			exc.printStackTrace();
			try{ if(rs!=null) rs.closeRecordStore(); }catch(Exception e) {}
		}
		return false;
	}
	public void startRecording() {
		state = RECORDING_STATE;
		startTime = System.currentTimeMillis();
		demoData = new byte[maxDemoBytes];
		position = 0;
		try{
			RecordStore.deleteRecordStore(recordStoreName);
		}catch(Exception exc) {}
	}
	public void stopRecording() {
		RecordStore rs=null;
		switch(state) {
			case RECORDING_STATE:
				try {
					rs = RecordStore.openRecordStore(recordStoreName,true);
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					DataOutputStream os = new DataOutputStream(bs);
					os.writeLong(startTime);
					rs.addRecord(bs.toByteArray(),0,8);
					// Only the bytes actually recorded, up to position but at most the buffer, are stored.
					rs.addRecord(demoData,0,Math.min(position,demoData.length));
					rs.closeRecordStore();
				}catch(Exception exc) {
					exc.printStackTrace();
					try{ if(rs!=null) rs.closeRecordStore(); }catch(Exception e) {}
				}
		}
		// Runs in every state, so calling stopRecording after playback also returns to normal mode
		// with a fresh start time.
		startTime = System.currentTimeMillis();
		state = NORMAL_STATE;
	}
	/**
	 * Returns an int so that the end-of-playback marker -999 cannot be confused with a stored
	 * byte, which always lies in -128..127. While recording, position keeps counting past the
	 * 5000-byte buffer, and the extra bytes are passed through unrecorded.
	 */
	public int playOrRecordByte(byte b) {
		switch(state) {
			case NORMAL_STATE:
				return b;
			case RECORDING_STATE:
				position++;
				if(position<=demoData.length) {
					demoData[position-1] = b;
					return b;
				}
				break;
			case PLAYBACK_STATE:
				position++;
				if(position<=demoData.length) {
					return demoData[position-1];
				}
				return -999;
		}
		return b;
	}
}
