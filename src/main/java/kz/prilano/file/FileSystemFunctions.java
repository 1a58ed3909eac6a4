/*
 * Wraps file-system work (creating directory chains, reading and writing whole files, checking
 * existence, locating key directories and letting the user pick a directory), each step inside
 * AccessController.doPrivileged, so under a security manager the action is checked against this
 * class's own permissions rather than its callers'. The methods share no state and can be called
 * in any order. Failures inside the privileged blocks surface as RuntimeException.
 */
package kz.prilano.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Stack;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class FileSystemFunctions {

	/**
	 * Create directory for input path, if parent directories not exists, create it too
	 * 
	 * @param path
	 * @return
	 * @throws Exception 
	 */
	public Boolean createFile(final String path) throws Exception {
		// Creates each missing directory from the first existing ancestor down to the target. It
		// returns true when the path is already a directory or exists afterwards, and throws when
		// the path exists as a plain file.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				File file = new File(path).getAbsoluteFile();
				Boolean isDirectory = file.isDirectory();
				Boolean exists = file.exists();
				if (!exists) {
					// Missing levels are pushed from the target upward and popped outermost first,
					// since mkdir makes only one level: for /a/b/c with only /a present the stack
					// holds c then b, so b is created before c.
					Stack<File> stack = new Stack<File>();
					stack.add(file);
					while (!(file = file.getParentFile()).exists()) {
						stack.add(file);
					}
					while (!stack.isEmpty()) {
						File sub = stack.pop();
						sub.mkdir();
					}
					// The result checks only that the path exists, not whether each mkdir call
					// succeeded.
					return new File(path).exists();
				} else if (exists && !isDirectory) {
					throw new RuntimeException("File \"" + path + "\" is exists and not a directory");
				}
				return exists;
			}
		});
	}
	
	/**
	 * @return path of the TumarCSP directory inside the default user directory
	 */
	public String getKeysPath() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				JFileChooser chooser = new JFileChooser();
			    FileSystemView view = chooser.getFileSystemView();
			    // Built from the chooser's file-system view default directory, so it can differ
			    // from the path getSecondKeysPath builds under the user home.
			    File file = new File(("" + view.getDefaultDirectory().getAbsolutePath()) + File.separator + "TumarCSP");
			    return file.getAbsolutePath();
			}
		});
	}
	
	/**
	 * @return user home path
	 */
	public String getUserHomePath() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return System.getProperty("user.home");
			}
		});
	}
	
	/**
	 * @return path of the TumarCSP directory inside the user home
	 */
	public String getSecondKeysPath() {
		return getUserHomePath() + File.separator + "TumarCSP";
	}
	
	public void saveData(final byte[] dataToSave, final String fileName) {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				FileOutputStream out = null;
				ByteArrayOutputStream dst = null;
				try {
					// FileOutputStream creates the file or truncates an existing one. Any failure,
					// such as a missing parent directory, becomes a RuntimeException, while errors
					// on close are only printed.
					out = new FileOutputStream(fileName);
					dst = new ByteArrayOutputStream();
					dst.write(dataToSave);
					dst.writeTo(out);
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (dst != null) {
						try {
							dst.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
		});
	}
	
	public byte[] readData(final String fileName) {
		return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
			public byte[] run() {
				FileInputStream in = null;
				try {
					in = new FileInputStream(fileName);
					byte[] input;
					// The returned array is sized from available() and filled by a single read
					// call.
					int size = in.available();
					input = new byte[size];
					in.read(input, 0, size);
					return input;
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	public Boolean isFileExists(final String path) throws Exception {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				File f = new File(path);
				return f.exists();
			}
		});
	}
	
	/**
	 * 
	 * @return Selected directory path
	 * @throws Exception
	 */
	public String selectDirectory() throws Exception {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				JFileChooser chooser = new JFileChooser();
				File f = null;
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				// The dialog has no parent window; cancelling or closing it throws rather than
				// returning null.
				if (chooser.showDialog(null, "Select directory") == JFileChooser.APPROVE_OPTION) { 
					f = chooser.getSelectedFile();
				}
				else
				{
					throw new RuntimeException("Directory is not selected");
				}
				
				if (!f.isDirectory())
				{
					throw new RuntimeException("Selected object is not a directory");
				}
				
				try {
					// The canonical form resolves relative segments and symbolic links, and can
					// itself fail with IOException.
					return f.getCanonicalPath();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	
}
