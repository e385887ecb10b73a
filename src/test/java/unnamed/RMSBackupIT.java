/*
 * Boots MicroEmulator once without a window, with its home pointed at a temporary folder, and runs
 * the packaged suite from target/RMSBackup.jar with file system access. Each test starts from no
 * record stores and no backup file, then restarts the MIDlet. It drives the MIDlet by invoking
 * commands by label on the current screen, waiting for screens to appear. It checks the written
 * backup format, restoring from it, error alerts and two static string helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the built suite in MicroEmulator without a window, and pushes its commands as the
 * phone's soft keys do.
 */
public class RMSBackupIT {
	static File dir; // what the MIDlet sees as /c:/other/
	/**
	 * Default backup path, which the form's path field shows as /c:/other/RMSBackup.dat.
	 */
	static File file;

	@BeforeClass
	public static void boot() throws Exception {
		// The emulator keeps its files under user.home, so the test points it at a temporary folder.
		File home=File.createTempFile("home", "", new File("target"));
		// The temp file is deleted only to reserve a unique name; the folder itself is created
		// later by dir.mkdirs() in clean.
		home.delete();
		// This must be set before Headless.main, or the emulator would use the real home folder.
		System.setProperty("user.home", home.getPath());
		dir=new File(home, ".microemulator/filesystem/c:/other");
		file=new File(dir, "RMSBackup.dat");
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "target/RMSBackup.jar"});
	}

	@Before
	public void clean() throws Exception {
		// Deleting every store keeps one test's data out of the next, since the emulator is booted
		// only once.
		MIDletBridge.getRecordStoreManager().deleteStores();
		dir.mkdirs();
		file.delete();
		// The MIDlet is restarted because an earlier test may have ended it through Backup, Repair
		// or Exit.
		start();
	}

	// What Start in the launcher does.
	static void start() throws Exception {
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		shown(Form.class);
	}

	static DisplayAccess da() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// setCurrent reaches the screen through the host's event thread, so this waits for it.
	static void shown(Class c) throws Exception {
		// Polls 100 times with 50 ms sleeps, so a screen gets about five seconds to appear.
		for (int i=0; i<100; i++) {
			if (c.isInstance(da().getCurrent())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("no "+c.getName()+" shown");
	}

	static void cmd(String label) {
		// Looks the command up among those attached to the current screen, so a label that screen
		// lacks fails the test.
		Vector v=da().getCurrentUI().getCommandsUI();
		for (int i=0; i<v.size(); i++) {
			Command c=((CommandUI)v.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				da().commandAction(c, da().getCurrent());
				return;
			}
		}
		fail("no command "+label);
	}

	static TextField path() {
		// The path field is the form's second item, at index 1.
		return (TextField)((Form)da().getCurrent()).get(1);
	}

	static boolean ended() {
		// Once the MIDlet has ended, the emulator's current MIDlet is the launcher.
		return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	// "scores": 1 "abc", 2 deleted, 3 empty, next id 4; "prefs": 1 "hi".
	static void fill() throws Exception {
		RecordStore rs=RecordStore.openRecordStore("scores", true);
		rs.addRecord("abc".getBytes(), 0, 3);
		rs.addRecord("x".getBytes(), 0, 1);
		// A null record of length 0 gives id 3 an empty record.
		rs.addRecord(null, 0, 0);
		// Id 2 is deleted after id 3 exists, so the store keeps a gap and its next id stays 4.
		rs.deleteRecord(2);
		rs.closeRecordStore();
		rs=RecordStore.openRecordStore("prefs", true);
		rs.addRecord("hi".getBytes(), 0, 2);
		rs.closeRecordStore();
	}

	@Test
	public void startShowsForm() throws Exception {
		assertEquals("/c:/other/RMSBackup.dat", path().getString());
	}

	@Test
	public void backup() throws Exception {
		fill();
		cmd("Backup");
		assertTrue(ended());
		DataInputStream is=new DataInputStream(new FileInputStream(file));
		// Traced for "scores": its name, next id 4, then "1+" with length 3 and "abc", then "2-"
		// with no data, then "3+" with length 0.
		assertEquals(0x524D5300, is.readInt());
		String[] s=new String[is.readInt()];
		for (int i=0; i<s.length; i++) {
			s[i]=is.readUTF();
			int next=is.readInt();
			s[i]+=" "+next;
			for (int id=1; id<next; id++) {
				// The id and the '+' or '-' marker join into tokens like "1+"; only '+' entries
				// carry a length and bytes.
				s[i]+=" "+is.readInt()+is.readChar();
				if (s[i].endsWith("+")) {
					byte[] b=new byte[is.readInt()];
					is.readFully(b);
					s[i]+=new String(b);
				}
			}
		}
		assertEquals(-1, is.read());
		is.close();
		// Sorting makes the check independent of the order in which stores are written.
		Arrays.sort(s);
		assertEquals("[prefs 2 1+hi, scores 4 1+abc 2- 3+]", Arrays.asList(s).toString());
	}

	@Test
	public void repair() throws Exception {
		fill();
		cmd("Backup");
		RecordStore rs=RecordStore.openRecordStore("scores", false);
		rs.setRecord(1, "new".getBytes(), 0, 3);
		// This adds id 4, so next id becomes 5; Repair must bring it back to 4.
		rs.addRecord("old".getBytes(), 0, 3);
		rs.closeRecordStore();
		RecordStore.deleteRecordStore("prefs");
		start();
		cmd("Repair");
		assertTrue(ended());
		rs=RecordStore.openRecordStore("scores", false);
		assertEquals("abc", new String(rs.getRecord(1)));
		try {
			rs.getRecord(2);
			fail("id 2 was deleted");
		}
		catch (InvalidRecordIDException e) {
		}
		assertEquals(0, rs.getRecordSize(3));
		assertEquals(4, rs.getNextRecordID());
		rs.closeRecordStore();
		rs=RecordStore.openRecordStore("prefs", false);
		assertEquals("hi", new String(rs.getRecord(1)));
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void aboutAndExit() throws Exception {
		cmd("About");
		assertEquals("About", ((Alert)da().getCurrent()).getTitle());
		cmd("OK");
		shown(Form.class);
		cmd("Exit");
		assertTrue(ended());
	}

	@Test
	public void errorsShowAlertOverForm() throws Exception {
		// A missing folder for Backup, a missing file for Repair, and an empty path for Repair.
		String[] p={"/c:/none/x.dat", "/c:/other/none.dat", ""};
		String[] c={"Backup", "Repair", "Repair"};
		for (int i=0; i<p.length; i++) {
			path().setString(p[i]);
			cmd(c[i]);
			assertFalse(ended());
			assertEquals("Exception:", ((Alert)da().getCurrent()).getTitle());
			cmd("OK");
			shown(Form.class);
		}
	}

	@Test
	public void repairWithoutSignatureChangesNothing() throws Exception {
		fill();
		FileOutputStream os=new FileOutputStream(file);
		// The first int is 1 rather than 0x524D5300, so Repair ends the MIDlet but must leave
		// "scores" as fill made it.
		os.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0});
		os.close();
		cmd("Repair");
		assertTrue(ended());
		RecordStore rs=RecordStore.openRecordStore("scores", false);
		assertEquals("abc", new String(rs.getRecord(1)));
		assertEquals(4, rs.getNextRecordID());
		rs.closeRecordStore();
	}

	/**
	 * The second replacement contains the searched text, so the timeout turns any repeated search
	 * of inserted text into a failure instead of a hang.
	 */
	@Test(timeout=5000)
	public void names() {
		assertEquals("My_App_v2", RMSBackup.replaceBadChars("My:App.v2"));
		assertEquals("a..b..", RMSBackup.stringReplace("a.b.", ".", ".."));
	}
}
