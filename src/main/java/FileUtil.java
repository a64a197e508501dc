import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil {
    public FileBrowserCanvas listener;

    public FileUtil(FileBrowserCanvas l) {
	listener = l;
    }

    public final void listDirectory(String source) throws IOException {
	Enumeration entries = null;
	FileConnection currDir = null;
	boolean dirIsRoot = false;
	System.out.println("Getting dir content: " + source);
	try {
	    if (source.equals("/")) {		// display filesystem roots
		entries = FileSystemRegistry.listRoots();
		dirIsRoot = true;
	    } else {
		currDir = (FileConnection) Connector.open("file://" + source,
							  Connector.READ);
		if (currDir != null) {
		    entries = currDir.list(); // get directory contents list
		}
	    }
	} finally {
	    try {
		if (currDir != null) {
		    currDir.close();
		}
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	    // This runs in finally, so the listener is updated even when opening fails, with null
	    // entries, while the exception still propagates.
	    listener.setEntries(entries, dirIsRoot);
	}

    }

    public static void createFolder(String url) throws IOException {
	System.out.println("Creating new folder: " + url);
	FileConnection conn = (FileConnection) Connector.open(url);
	try {
	    if (!conn.exists()) {
		conn.mkdir();
	    }
	} finally {
	    conn.close();
	}
    }

    public static void deleteFile(String url) throws IOException {
	FileConnection conn = null;
	try {
	    conn = (FileConnection) Connector.open(url);
	    if (conn.isDirectory()) {
		// A directory must be empty before conn.delete() below can remove it.
		deleteRecursive(url);
	    }
	    conn.delete();
	} finally {
	    if (conn != null) {
		conn.close();
	    }
	}
    }

    private static void deleteRecursive(String url) throws IOException {
	FileConnection dir = null;
	try {
	    dir = (FileConnection) Connector.open(url);
	    Enumeration contents = dir.list();
	    while (contents.hasMoreElements()) {
		FileConnection conn = null;
		try {
		    // Child names are appended straight to url, so url must end in '/'; list() gives
		    // directory names with a trailing '/', which keeps that true on recursion.
		    conn = (FileConnection) Connector.open(url +
			contents.nextElement());
		    if (conn.isDirectory()) {
			deleteRecursive(conn.getURL());
		    }
		    conn.delete();
		} finally {
		    if (conn != null) { conn.close(); }
		}
	    }
	} finally {
	    if (dir != null) { dir.close(); }
	}
    }
}
