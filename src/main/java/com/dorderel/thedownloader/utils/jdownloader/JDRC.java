/*
 * Fetches an XML list of download packages from an HTTP endpoint and maps it onto a three-level
 * model: a list holding packages, and packages holding files. The Simple XML library builds the
 * model through the annotated constructors. getJDownloaderList(ipPort) downloads the text with
 * Downloader, parses it with a Persister, and returns an empty list instead if any step throws.
 * Packages turns its string attributes into values for display: a numeric progress from the
 * percent text, a state code from the links in progress and that progress, and a localized
 * description and progress bar setup built on both.
 */
package com.dorderel.thedownloader.utils.jdownloader;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Downloader;

import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class JDRC {
	public static final String TAG = "JDRC";

	/**
	 * Starts from the empty list, so a failed download or parse yields an empty, non-null result;
	 * the exception is only logged, never rethrown.
	 */
	public static JDownloaderList getJDownloaderList(String ipPort) {
		JDownloaderList jd = getJDownloaderList();

		try {
			Serializer s = new Persister();
			// ipPort is concatenated as-is with the path, so a trailing slash in it produces a
			// double slash in the request.
			String xml = new Downloader().download(ipPort + "/get/downloads/all/list");
			// Persister fills the objects through the annotated constructor parameters, so their
			// attribute names must match the XML exactly.
			jd = s.read(JDownloaderList.class,xml);
		} catch (Exception e) {
			Log.e(TAG,"Error parse: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return jd;
	}
	
	/**
	 * Empty fallback list; the constructor's copy loop runs zero times for it.
	 */
	public static JDownloaderList getJDownloaderList() {
		return new JDownloaderList(new ArrayList<Packages>());
	}
	
	@Root
	public static class JDownloaderList {
		/**
		 * packages keeps the collection as passed in, while aPackages is an ArrayList copy made
		 * once in the constructor; setPackages changes only packages, so getArrayPackages keeps
		 * returning the constructor's copy.
		 */
		Collection<Packages> packages = null;
		ArrayList<Packages> aPackages = new ArrayList<Packages>();

		/**
		 * A null collection throws NullPointerException in the copy loop below.
		 */
		public JDownloaderList(@ElementList(inline = true)  Collection<Packages> packages) {
			super();
			this.packages = packages;
			aPackages.clear();
			for (Packages p : packages) {
				aPackages.add(p);
			}
		}

		@Attribute(name="packages")
		@ElementList(inline = true)
		public Collection<Packages> getPackages() {
			return packages;
		}

		public void setPackages(Collection<Packages> packages) {
			this.packages = packages;
		}

		@Override
		public String toString() {
			return "JDownloaderList [packages=" + packages + "]";
		}

		public ArrayList<Packages> getArrayPackages() {
			return aPackages;
		}
	}
	
	
	public static class Packages {
		private String package_ETA = "";
		private int package_linksinprogress = 0;
		private int package_linkstotal = 0;
		private String package_loaded = "";
		private String package_name = "";
		private String package_percent = "";
		private String package_size = "";
		private String package_speed = "";
		private String package_todo = "";
		Collection<file> files = null;
		
		/**
		 * Each parameter is bound to the XML attribute of the same name, and files receives the
		 * inline child elements.
		 */
		public Packages(
				@Attribute(name = "package_ETA") String package_ETA,
				@Attribute(name = "package_linksinprogress") int package_linksinprogress,
				@Attribute(name = "package_linkstotal") int package_linkstotal,
				@Attribute(name = "package_loaded") String package_loaded,
				@Attribute(name = "package_name") String package_name,
				@Attribute(name = "package_percent") String package_percent,
				@Attribute(name = "package_size") String package_size,
				@Attribute(name = "package_speed") String package_speed,
				@Attribute(name = "package_todo") String package_todo,
				@ElementList(inline = true) Collection<file> files) {
			super();
			this.package_ETA = package_ETA;
			this.package_linksinprogress = package_linksinprogress;
			this.package_linkstotal = package_linkstotal;
			this.package_loaded = package_loaded;
			this.package_name = package_name;
			this.package_percent = package_percent;
			this.package_size = package_size;
			this.package_speed = package_speed;
			this.package_todo = package_todo;
			this.files = files;
		}

		// 2 = complete, 1003 = downloading, 1004 = waiting
		public int getState() {
			int state;
			if (package_linksinprogress == 0) {
				if (getProgress() >= 100) {
					state = 2;
				} else {
					state = 1004;
				}
			} else {
				state = 1003;
			}
			return state;
		}

		public double getProgress() {
			double progress = 0;
			try {
				// The comma is swapped for a dot so decimal-comma text parses, e.g. "45,5" becomes
				// 45.5; unparsable or null text is caught, logged, and leaves the progress at 0.
				progress += Double.parseDouble(getPackage_percent().replace(",", "."));
			} catch (Exception e) {
				Log.e(JDRC.TAG,"Error getProgress: " + e.getLocalizedMessage());
			}
			
			return progress;
		}
		
		public String getSpeed() {
			// Only the exact text "0 B" is blanked out; every other speed is returned unchanged.
			return "0 B".equals(getPackage_speed()) ? "" : getPackage_speed();
		}
		
		
		@Attribute(name = "package_ETA")
		public String getPackage_ETA() {
			return package_ETA;
		}

		public void setPackage_ETA(String package_ETA) {
			this.package_ETA = package_ETA;
		}

		@Attribute(name = "package_linksinprogress")
		public int getPackage_linksinprogress() {
			return package_linksinprogress;
		}

		public void setPackage_linksinprogress(int package_linksinprogress) {
			this.package_linksinprogress = package_linksinprogress;
		}

		@Attribute(name = "package_linkstotal")
		public int getPackage_linkstotal() {
			return package_linkstotal;
		}

		public void setPackage_linkstotal(int package_linkstotal) {
			this.package_linkstotal = package_linkstotal;
		}

		@Attribute(name = "package_loaded")
		public String getPackage_loaded() {
			return package_loaded;
		}

		public void setPackage_loaded(String package_loaded) {
			this.package_loaded = package_loaded;
		}

		@Attribute(name = "package_name")
		public String getPackage_name() {
			return package_name;
		}

		public void setPackage_name(String package_name) {
			this.package_name = package_name;
		}

		@Attribute(name = "package_percent")
		public String getPackage_percent() {
			return package_percent;
		}

		public void setPackage_percent(String package_percent) {
			this.package_percent = package_percent;
		}

		@Attribute(name = "package_size")
		public String getPackage_size() {
			return package_size;
		}

		public void setPackage_size(String package_size) {
			this.package_size = package_size;
		}

		@Attribute(name = "package_speed")
		public String getPackage_speed() {
			return package_speed;
		}

		public void setPackage_speed(String package_speed) {
			this.package_speed = package_speed;
		}

		@Attribute(name = "package_todo")
		public String getPackage_todo() {
			return package_todo;
		}

		public void setPackage_todo(String package_todo) {
			this.package_todo = package_todo;
		}

		@ElementList(inline = true)
		public Collection<file> getFiles() {
			return files;
		}

		public void setFiles(Collection<file> files) {
			this.files = files;
		}

		
		
		@Override
		public String toString() {
			// files is printed with its own toString, so each file's fields appear inline.
			return "Package [package_ETA=" + package_ETA + ", package_linksinprogress=" + package_linksinprogress + ", package_linkstotal=" + package_linkstotal + ", package_loaded=" + package_loaded + ", package_name=" + package_name + ", package_percent=" + package_percent + ", package_size=" + package_size + ", package_speed=" + package_speed + ", package_todo=" + package_todo + ", files=" + files + "]";
		}
		
		/**
		 * Builds the package name in brackets followed by each file name, e.g. "pk" with a.rar and
		 * b.rar gives "[pk] a.rar b.rar"; a null files collection throws NullPointerException in
		 * the loop.
		 */
		public String getFullName() {
			String name = "[" + getPackage_name() + "]";
			for (file f : files) {
				name += " " + f.getFile_name();
			}
			
			return name;
		}
		
		public void configProgressBar(ProgressBar pb) {
			pb.setMax(100);
			// Progress is rounded to the nearest whole percent against a maximum of 100, e.g. 99.6
			// shows as 100.
			pb.setProgress((int) Math.round(getProgress()));
			pb.setIndeterminate(false);
		}
		
		/**
		 * Checks the percent alone, so it can be true while getState still returns 1003 because
		 * links are in progress.
		 */
		public boolean isComplete() {
			return getProgress() >= 100;
		}
		
		public String getDescription(Context c){
			String desc = "";
			// getState only returns 1004, 1003 or 2, so one of these cases always sets the text.
			switch (getState()) {
			case 1004:
				desc = c.getString(R.string.esperando);
				break;

			case 1003:
				desc = c.getString(R.string.descargando);
				break;
				
			case 2:
				desc = c.getString(R.string.download_complete);
				break;
			}
			
			// An ETA of "~" omits the second line; otherwise the ETA and getSpeed are appended,
			// and the speed part is empty when the speed is "0 B".
			if (!"~".equals(getPackage_ETA()))
				desc += "\n" + getPackage_ETA() + " | " + getSpeed(); 
			
			return desc;
		}
	}
	
	
	/**
	 * Holds one file's attributes as strings filled from XML; of these, getFullName reads only the
	 * name.
	 */
	public static class file{
		private String file_downloaded = "";
		private String file_hoster = "";
		private String file_name = "";
		private String file_package = "";
		private String file_percent = "";
		private String file_size = "";
		private String file_speed = "";
		private String file_status = "";

		public file(
				@Attribute(name = "file_downloaded") String file_downloaded,
				@Attribute(name = "file_hoster") String file_hoster,
				@Attribute(name = "file_name") String file_name,
				@Attribute(name = "file_package") String file_package,
				@Attribute(name = "file_percent") String file_percent,
				@Attribute(name = "file_size") String file_size,
				@Attribute(name = "file_speed") String file_speed,
				@Attribute(name = "file_status") String file_status) {
			super();
			// The setters used here only assign, so they have the same effect as the direct
			// assignments around them.
			this.setFile_downloaded(file_downloaded);
			this.file_hoster = file_hoster;
			this.file_name = file_name;
			this.file_package = file_package;
			this.file_percent = file_percent;
			this.setFile_size(file_size);
			this.file_speed = file_speed;
			this.file_status = file_status;
		}

		

		@Attribute(name = "file_downloaded")
		public String getFile_downloaded() {
			return file_downloaded;
		}



		public void setFile_downloaded(String file_downloaded) {
			this.file_downloaded = file_downloaded;
		}



		@Attribute(name = "file_size")
		public String getFile_size() {
			return file_size;
		}



		public void setFile_size(String file_size) {
			this.file_size = file_size;
		}



		@Attribute(name = "file_hoster")
		public String getFile_hoster() {
			return file_hoster;
		}

		public void setFile_hoster(String file_hoster) {
			this.file_hoster = file_hoster;
		}

		@Attribute(name = "file_name")
		public String getFile_name() {
			return file_name;
		}

		public void setFile_name(String file_name) {
			this.file_name = file_name;
		}

		@Attribute(name = "file_package")
		public String getFile_package() {
			return file_package;
		}

		public void setFile_package(String file_package) {
			this.file_package = file_package;
		}

		@Attribute(name = "file_percent")
		public String getFile_percent() {
			return file_percent;
		}

		public void setFile_percent(String file_percent) {
			this.file_percent = file_percent;
		}

		@Attribute(name = "file_speed")
		public String getFile_speed() {
			return file_speed;
		}

		public void setFile_speed(String file_speed) {
			this.file_speed = file_speed;
		}

		@Attribute(name = "file_status")
		public String getFile_status() {
			return file_status;
		}

		public void setFile_status(String file_status) {
			this.file_status = file_status;
		}



		@Override
		public String toString() {
			// file_downloaded and file_size are not included in this text.
			return "file [file_hoster=" + file_hoster + ", file_name=" + file_name + ", file_package=" + file_package + ", file_percent=" + file_percent + ", file_speed=" + file_speed + ", file_status=" + file_status + "]";
		}
		
		
	}
	
}
