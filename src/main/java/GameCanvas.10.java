import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {

	private static boolean running = false;
	private static int charIndex = -1;
	private static Sprite[] follower;
	private static boolean[] teamFlag = new boolean[9];
	private static byte[][] map;
	private static byte[][] chest;
	private static int leaderFaceDir = -1;
	private static byte[][] collisionMap;

	// Restores chest data, followers, map and collision map from the "tempzbj" record store.
	boolean loadRecord() {
		try {
			// With createIfNecessary false, a missing store throws and the method returns false.
			RecordStore r = RecordStore.openRecordStore("tempzbj", false);
			byte[] buf;
			// Record 1 must exist; otherwise getRecord throws before the count check.
			buf = r.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);

			if (r.getNumRecords() > 0) {
				// Stream layout is fixed per chest row: its bytes, then follower type (int), frame
				// (byte), action (int), left and top (ints), so follower needs at least
				// chest.length slots.
				for (int i = 0; i < chest.length; i++) {
					for (int j = 0; j < chest[0].length; j++) {
						chest[i][j] = dis.readByte();
					}

					int type = dis.readInt();
					byte actionAndFrame = dis.readByte();
					int actionId = dis.readInt();
					int left = dis.readInt();
					int top = dis.readInt();
					follower[i] = new Sprite(type);
					follower[i].setFrame(actionAndFrame, actionId);
					follower[i].setPosition(left, top);

				}
	
				  // Map bytes and leaderFaceDir are read only when map is non-null, so later
				  // fields shift if it is null.
				  for(int i = 0; map != null && i < map.length; ++i)
				  {
				    for(int j = 0; j < map[0].length; ++j)
				      map[i][j] = dis.readByte();
				  }
				
				if(map != null)
					 leaderFaceDir = dis.readInt();
				
				  for(int i = 0; collisionMap != null && i < collisionMap.length; ++i)
				  {
				    for(int j = 0; j < collisionMap[0].length; ++j)
				      collisionMap[i][j] = dis.readByte();
				  }
				 
			
			}

			r.closeRecordStore();
			r = null;
			buf = null;
			System.gc();
		} catch (Exception E) {
			System.out.println("Load Record Error" + E);
			return false;
		}

		return true;
	}

	// Writes a single zero byte as record 1 of the "tempzbj" record store.
	void saveRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore("tempzbj", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(0);
		
			byte[] buf = baos.toByteArray();
			// Overwrites record 1, the id the first addRecord gets.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, buf, 0, buf.length);
			} else {
				rs.addRecord(buf, 0, buf.length);
			}
			rs.closeRecordStore();
			rs = null;
			buf = null;
			System.gc();
		} catch (RecordStoreException e) {

			System.out.println("save record error3!"
					+ ((Throwable) e).toString());
		} catch (IOException e) {

			System.out.println("save record error4!" + e.toString());
		}
	}

}
