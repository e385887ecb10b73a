/*
 * Copies the record stores visible to this MIDlet into one binary file and rebuilds them from such
 * a file, driven by commands on a single form. The form's text field holds the file path, built
 * from a property or a default folder plus a sanitized MIDlet name. Backup writes a signature, the
 * store count, then for each store its name, its next record ID and every ID from 1 up, marked as
 * present with its bytes or as missing. Repair reads that same layout in the same order and
 * recreates each store so record IDs match. Both quit the MIDlet on success and show an alert on
 * failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RMSBackup extends MIDlet implements CommandListener {
	private Display display;
	private Form form;
	/**
	 * Lower priority numbers are offered first, so Backup, Repair and About come ahead of Exit.
	 */
	private Command commandExit = new Command("Exit", Command.EXIT, 99);
	private Command commandAbout = new Command("About", Command.ITEM, 3);
	private Command commandBackup = new Command("Backup", Command.ITEM, 1);
	private Command commandRepair = new Command("Repair", Command.ITEM, 2);
	private TextField archive;
	
	public RMSBackup() {
		display = Display.getDisplay(this);
		form = new Form("RMSBackup (mod by jsmith)");
		form.addCommand(commandExit);
		form.addCommand(commandAbout);
		form.addCommand(commandBackup);
		form.addCommand(commandRepair);
		form.setCommandListener(this);
    form.append(new StringItem(null, 
                "This midlet is able to backup RMS to file and "+
                "repair it from file to your application's RMS "+
                "(warning! existing application's data will be deleted!)\r\n" +
                "Этот мидлет предназначен для сохранения данных приложения "+
                "(RMS) в файл и восстановления данных из файлов "+
                "(внимание! восстановление удаляет существующие данные " +
                "приложения!)", Item.PLAIN));
		// The name goes through replaceBadChars, so a MIDlet named "My:App" gives "My_App.dat"
		// rather than a path with a stray separator.
		archive = new TextField("Path to backup file:", getStringProperty("RMSBackup-path", "/c:/other/")+replaceBadChars(getAppProperty("MIDlet-Name"))+".dat", 255, TextField.ANY);
		form.append(archive);
	}

	/**
	 * Falls back to defvalue both when the attribute is absent and when the lookup throws.
	 */
	public final String getStringProperty(String key,String defvalue) {
		try {
			String value=getAppProperty(key);
			if (value == null) {
				return defvalue;
			}
			return value;
		}
		catch (Exception e) {
			return defvalue;
		}
	}
	
  /**
   * Each entry, including the multi-letter words, is replaced as a whole by a single underscore
   * wherever it occurs.
   */
  private static String[] chars={"?","\\","/","*",".","\"",":","%","@","|","<",">","COM","LPT","NULL","PRINT","+"};
  public static String replaceBadChars(String src){
    for (int i=0; i < chars.length; i++){
      if (src.indexOf(chars[i])>=0){
        src=stringReplace(src,chars[i],"_");
      }
    };
    return src;
  }

  public static String stringReplace(String text,String search, String dest){
    int startpos=0;
    int pos=0;
    String result=text;
    if ((result == null) || (result.length()<=0)){
      return result;
    }
    // After each replacement the search resumes past the inserted text, so "a.b.c" with "." to "_"
    // gives "a_b_c", and text inside dest is never matched again.
    do {
      startpos=result.indexOf(search,pos);
      if (startpos==-1){
        return result;
      }
      result=result.substring(0,startpos)+dest+result.substring(startpos+search.length());
      pos=startpos+dest.length();
    } while(true);
  }
	
	public void startApp() {
		display.setCurrent(form);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	private void quitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Backup and Repair run directly inside this callback, so the form does not respond until the
	 * file work finishes.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == commandExit) {
			quitApp();
		}	else if (c == commandBackup) {
			store();
		} else if (c == commandRepair) {
			restore();
		} else if (c == commandAbout) {
			Alert alert=new Alert("About");
			alert.setTimeout(Alert.FOREVER);
			alert.setString("RMSBackup\r\n(c) Author A.A., http://author.example\r\n"+
                          "t. Sampletown, 2007\r\n\r\n"+
                          "modification by jsmith, http://jsmith.example, 2008");
			// The alert stays until dismissed, then the form is shown again.
			display.setCurrent(alert,form);
		}
	}
	
	private void store() {
		FileConnection f=null;
		DataOutputStream os=null;
		RecordStore rs=null;
		try {
			// An existing file is deleted and recreated so no bytes of an older, longer backup
			// remain after the new data.
			f=(FileConnection)Connector.open("file://"+archive.getString(), Connector.READ_WRITE);
			if (f.exists()) {
				f.delete();
			}
			f.create();
			
			os=f.openDataOutputStream();
			os.writeInt(0x524D5300); // "RMS\0" file signature
			
			String[] list=RecordStore.listRecordStores();
			if (list!=null) {
				os.writeInt(list.length);
				for (int i=0; i<list.length; i++) {
					rs=RecordStore.openRecordStore(list[i], false);
					os.writeUTF(rs.getName());
					// Record IDs are not reused, so looping from 1 to nextId-1 covers every record
					// ever added; gaps are IDs of deleted records.
					int nextId=rs.getNextRecordID();
					os.writeInt(nextId);
					for (int id=1; id<nextId; id++) {
						try {
							byte[] b=new byte[rs.getRecordSize(id)];
							rs.getRecord(id, b, 0);
							
							// A present record is written as id, '+', length, bytes; a 3-byte
							// record takes 4+2+4+3 = 13 bytes.
							os.writeInt(id);
							os.writeChar('+');
							os.writeInt(b.length);
							os.write(b);
							b=null;
						}
						catch (Exception e) {
							// missing (deleted) record
							os.writeInt(id);
							os.writeChar('-');
						}
					}
					rs.closeRecordStore();
				}
			}
			else {
				// A null list still writes a count of zero, so Repair reads a valid, empty
				// archive.
				os.writeInt(0);
			}
			
			os.close();
			f.close();
			quitApp();
		}
		catch (Exception e) {
			// A store left open can't be deleted by a later Repair, so what the failed step opened is
			// closed.
			try {
				if (os!=null) os.close();
				if (f!=null) f.close();
				if (rs!=null) rs.closeRecordStore();
			}
			catch (Exception x) {
			}
			Alert alert=new Alert("Exception:");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert,form);
		}
	}
	
	private void restore() {
		FileConnection f=null;
		DataInputStream is=null;
		RecordStore rs=null;
		try {
			f=(FileConnection)Connector.open("file://"+archive.getString(), Connector.READ);
			is=f.openDataInputStream();
			// A file whose first int differs from the signature restores nothing, yet still closes
			// and quits as on success.
			if (is.readInt()==0x524D5300) { // "RMS\0" file signature
				int i=is.readInt(); // list size
				for (; i>0; i--) {
					String name=is.readUTF();
					try {
						// Deletion fails when the store does not exist yet; that is ignored and
						// the store is created below.
						RecordStore.deleteRecordStore(name);
					}
					catch (Exception e) {
					}
					rs=RecordStore.openRecordStore(name, true);
					int j=is.readInt(); // next record id
					// Runs nextId-1 times, one entry per stored ID; a fresh store numbers from 1,
					// so the k-th added record gets ID k, e.g. nextId 4 yields records 1, 2 and 3.
					for (; j>1; j--) {
						// The stored ID is read only to advance the stream; it is not compared
						// with newId.
						is.readInt(); // original record id
						char c=is.readChar();
						// add a placeholder record so that record ids stay the same
						int newId=rs.addRecord(null, 0, 0);
						if (c=='+') {
							int size=is.readInt();
							byte[] b=new byte[size];
							is.readFully(b);
							rs.setRecord(newId, b, 0, b.length);
						}
						else {
							// Deleting the placeholder recreates the gap, so later records keep
							// their original IDs.
							rs.deleteRecord(newId);
						}
					}
					rs.closeRecordStore();
				}
			}
			is.close();
			f.close();
			quitApp();
		}
		catch (Exception e) {
			// A store left open by a short or broken file would make the next Repair add to it
			// instead of deleting it, so what the failed step opened is closed.
			try {
				if (is!=null) is.close();
				if (f!=null) f.close();
				if (rs!=null) rs.closeRecordStore();
			}
			catch (Exception x) {
			}
			Alert alert=new Alert("Exception:");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert,form);
		}
	}
}
