/*
 * File helpers, mostly thin wrappers over commons-io FilenameUtils and FileUtils plus the NIO zip
 * filesystem. createTempFile builds a path that does not exist yet in the context's writable
 * folder; it creates no file. With deleteOnExit it records the path in createdTempFiles, and
 * deleteTempFiles removes those paths later. deleteOldTempFiles instead clears that folder of
 * every file whose name carries one of the temp prefixes. makeSureDoesNotExist supplies the
 * collision-free names used for temp files.
 */
package org.op.tools.files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;

/**
 * Various File I/O Tools
 */
public class FileTools extends ContextOwner {


	public final static String PREFIX_TMP = "tmp_";

	public final static String PREFIX_CLIPBOARD = "Clipboard_";

	/**
	 * Name prefixes that deleteOldTempFiles treats as disposable.
	 */
	public final static String[] PREFIXES = {PREFIX_TMP, PREFIX_CLIPBOARD };

	public FileTools(IContext ctx) {
		super(ctx);
	}

	/**
	 * Inserts text before the extension: "report.pdf" with "_v2" gives "report_v2.pdf". A name
	 * without an extension gets a trailing dot, as in "name_v2.".
	 */
	public String appendToName(String currentName, String append) {
		String ext = getExtension(currentName);
		currentName = FilenameUtils.removeExtension(currentName);
		return currentName + append + "." + ext;
	}


	public boolean canWriteToFolder(String outFolder) {
		try {
			// A null, empty or '?'-containing path is refused before touching the file system.
			if (outFolder == null || outFolder.length() == 0
					|| outFolder.indexOf('?') >= 0) {
				return false;
			}
			File f = new File(outFolder);
			return f.exists() && f.isDirectory() && f.canWrite();
		} catch (Exception ex) {
			log(ex);
			return false;
		}
	}

	public void close(FileWriter fileWriter) {
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException e) {
				log(e);
			}
		}
	}

	public void copyFile(File src, File dest) throws IOException {
		FileUtils.copyFile(src, dest);
	}

	public void copyFile(String src, String dest) throws IOException {
		File inputFile = new File(src);
		File outputFile = new File(dest);
		FileUtils.copyFile(inputFile, outputFile);
	}

	public File createTempFile(String appFoldername, String extension) {
		return createTempFile(appFoldername, null, extension);
	}

	public File createTempFile(String appFoldername, String name,
			String extension) {
		return createTempFile(appFoldername, name, extension, true);
	}

	public File createTempFile(String appFoldername, String name,
			String extension, boolean deleteOnExit) {
		return createTempFile(appFoldername, PREFIX_TMP, name, extension, deleteOnExit);
	}

	private List<File> createdTempFiles = new ArrayList<File>();

	public File createTempFile(String appFoldername, String prefix,
			String name, String extension, boolean deleteOnExit) {
		String tmpdir = getContext().getTools().osTools
				.getWritableDir(appFoldername);
		// A caller-given name skips the prefix; otherwise prefix plus nanoTime makes the base
		// name.
		if (name == null) {
			name = prefix + System.nanoTime();
		}
		File f = new File(tmpdir, name + "." + extension);
		// Collisions are resolved by adding or raising a trailing number, for example "tmp_5.txt"
		// becomes "tmp_5 1.txt".
		String uniqueName = makeSureDoesNotExist(f.getAbsolutePath());
		f = new File(uniqueName);
		if (deleteOnExit) {
			createdTempFiles.add(f);
		}
		log("Created temp file: "+f.getAbsolutePath());
		return f;
	}

	public void deleteOldTempFiles(String appFoldername) {
		try {
			File dir = new File(getContext().getTools().osTools
					.getWritableDir(appFoldername));
			if (dir != null && dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					for (String prefix : PREFIXES) {
						// Removes every matching file regardless of age or owner; failures,
						// including a missing directory, are ignored.
						if (f.getName().startsWith(prefix)) {
							f.delete();
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public void deleteTempFiles() {
		// The list is not cleared, so later calls retry the same paths.
		for (File f : createdTempFiles) {
			if (f != null) {
				f.delete();
			}
		}
	}

	public List<File> getAllFiles(File dir, String[] extensions,
			boolean recursive) {
		List<File> allFiles = new ArrayList<File>();
		if (dir != null && dir.exists() && dir.isDirectory()) {
			// Extensions are given without dots; null lists every file.
			Collection<File> files = FileUtils.listFiles(dir, extensions,
					recursive);
			allFiles.addAll(files);
		}
		return allFiles;
	}

	public List<File> getAllFiles(List<File> dirsAndFiles) {
		// create list with all files from folders and files
		List<File> allFiles = new ArrayList<File>();
		if (dirsAndFiles != null) {
			for (File daf : dirsAndFiles) {
				if (daf != null) {
					// Directories expand to all files beneath them; plain entries are added
					// without checking that they exist.
					if (daf.isDirectory()) {
						@SuppressWarnings("unchecked")
						Collection<File> files = FileUtils.listFiles(daf, null,
								true);
						allFiles.addAll(files);
					} else {
						allFiles.add(daf);
					}
				}
			}
		}
		return allFiles;
	}

	public String getExtension(String filename) {
		return FilenameUtils.getExtension(filename);
	}

	public String getFileName(String fileName) {
		return FilenameUtils.getName(fileName);
	}

	public List<File> getFilesFromFolderSortedByNewest(File folder) {
		// Needs an existing directory: otherwise listFiles returns null and the loop throws. Files
		// are ordered newest first by lastModified.
		File[] listOfFiles = folder.listFiles();
		List<File> allFiles = new ArrayList<File>();
		for (int i = 0; i < listOfFiles.length; i++) {
			allFiles.add(listOfFiles[i]);
		}
		Collections.sort(allFiles, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				try {
					Long lastModF1 = new Long(f1.lastModified());
					Long lastModF2 = new Long(f2.lastModified());
					return -1 * lastModF1.compareTo(lastModF2);
				} catch (Exception ex) {
					return 0;
				}
			}
		});
		return allFiles;
	}

	public String getFileSizeMb(String fileName) {
		long len = new File(fileName).length();
		// Divides bytes by 1024 twice, so 1572864 bytes become 1.5 before StringTools formats one
		// decimal.
		return new StringTools(getContext()).toString(len / (1024d * 1024d), 1) + "MB";
	}

	public String getPath(String filename) {
		return FilenameUtils.getFullPath(filename);
	}

	private boolean hasAnyExtension(File file, String[] allowedExtenstions) {
		for (int i = 0; i < allowedExtenstions.length
				&& allowedExtenstions != null; i++) {
			// Case-insensitive suffix match on "." plus the extension, so "A.PNG" matches "png".
			if (file.getName().toLowerCase().endsWith(
					"." + allowedExtenstions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public String makeSureDoesNotExist(String filename) {
		try {
			// Loops until the name is free. "a.txt" has no space, so the first substring throws,
			// leaving base "a" and number 1, which gives "a 1.txt". If that exists too, the
			// trailing "1" is parsed and raised, which gives "a 2.txt". "my file.txt" keeps "file"
			// because it does not parse as a number, which gives "my file 1.txt". A name with no
			// extension ends with a bare dot.
			while ((new File(filename).exists())) {
				int extidx = FilenameUtils.indexOfExtension(filename);
				String nonext = filename;
				String ext = "";
				if (extidx >= 1) {
					nonext = filename.substring(0, extidx);
					ext = FilenameUtils.getExtension(filename);
				}
				int spaceidx = nonext.lastIndexOf(" ");

				String nonextBeforeSpace = nonext;
				String afterSpace = "";

				// a trailing " <number>" is incremented, otherwise " 1" is appended
				int num = 1;
				try {
					nonextBeforeSpace = nonext.substring(0, spaceidx).trim();
					afterSpace = nonext.substring(spaceidx).trim();
					num = Integer.parseInt(afterSpace);
					num++;
					afterSpace = "";
				} catch (Exception ex) {
				}

				if (afterSpace.length() > 0) {
					afterSpace = " " + afterSpace;
				}
				filename = nonextBeforeSpace + afterSpace + " " + num + "."
						+ ext;
			}
			return filename;
		} catch (Exception ex) {
			return filename;
		}
	}

	/**
	 * Read all files in directory. Including sub directories!
	 * 
	 * @param dir
	 * @param allowedExtenstions
	 * @return
	 */
	public List<File> readAllFilesInFolder(String dir, String[] allowedExtenstions) {
		try {
			List<File> paths = new ArrayList<File>();
			File f = new File(dir);
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) FileUtils.listFiles(f,
					TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			for (File file : files) {
				if (allowedExtenstions == null
						|| hasAnyExtension(file, allowedExtenstions)) {
					paths.add(file);
				}
			}
			return paths;
		} catch (Exception ex) {
			log(ex);
			return null;
		}
	}

	public byte[] readByteArrayFromFile(String file) throws IOException {
		return FileUtils.readFileToByteArray(new File(file));
	}

	public String readFileAsString(String file) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				// Every line, including the last, is followed by StringTools.BR, so the original
				// line endings are replaced.
				stringBuilder.append(new StringTools(getContext()).BR);
			}
			return stringBuilder.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	public String readFileToString(File f) throws IOException {
		return FileUtils.readFileToString(f);
	}

	@SuppressWarnings("unchecked")
	public List<String> readLines(File file) throws IOException {
		return FileUtils.readLines(file);
	}

	public void renameFile(String src, String dst) {
		new File(src).renameTo(new File(dst));
	}

	public String replaceExtension(String filename, String newExtension) {
		filename = FilenameUtils.removeExtension(filename);
		return filename + "." + newExtension;
	}

	public void saveStringToFile(File f, String s) throws IOException {
		// Overwrites the file; try-with-resources closes the writer even when writing fails.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(f))) {
			out.write(s);
		}
	}

	/**
	 * Sorts list with string file array ascending by name
	 * 
	 * @param filesList
	 */
	public void sortByName(List<File> filesList) {
		// Sorts in place, ignoring case.
		Collections.sort(filesList, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				try {
					String f1n = f1.getName().toLowerCase();
					String f2n = f2.getName().toLowerCase();
					return f1n.compareTo(f2n);
				} catch (Exception ex) {
					return 0;
				}
			}
		});
	}

	public void writeByteArrayToFile(String file, byte[] bArr)
			throws IOException {
		FileUtils.writeByteArrayToFile(new File(file), bArr);
	}

	public void writeLines(File f, List<String> lines) throws IOException {
		FileUtils.writeLines(f, lines);
	}

	public void writeStringToFile(File f, String s) throws IOException {
		FileUtils.writeStringToFile(f, s);
	}

	public void zipFiles(java.nio.file.Path zipLocation,
			List<java.nio.file.Path> toBeAdded, String zipInternalFolder)
			throws Throwable {
		log("Create zip file: " + zipLocation.toString());
		Map<String, String> env = new HashMap<>();
		// create the zip only if the file does not exist yet
		env.put("create", String.valueOf(Files.notExists(zipLocation)));
		FileSystemProvider.installedProviders();
		// use a Zip filesystem URI
		URI u = URI.create("jar:" + zipLocation.toUri());
		FileSystem tmpdisk;
		tmpdisk = FileSystems.newFileSystem(u, env);
		try (FileSystem zipfs = tmpdisk) {
			// copy files into zip
			for (java.nio.file.Path p : toBeAdded) {
				// zipInternalFolder is prefixed verbatim, so it needs its own trailing slash:
				// "docs/" plus "a.txt" gives "docs/a.txt". Same-named files from different folders
				// replace each other.
				java.nio.file.Path target = zipfs.getPath(zipInternalFolder
						+ this.getFileName(p.toFile().getAbsolutePath()));
				log("Add file to zip: " + p.toString() + " -> " + target.toString());
				Files.copy(p, target,
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		try {
			// Logged after the filesystem is closed, since closing it writes the archive to disk.
			log("Finished zip creation: " + zipLocation.toString() + ", size: "+zipLocation.toFile().length());
		} catch (Exception ex) {
			log(ex);
		}
	}

}
