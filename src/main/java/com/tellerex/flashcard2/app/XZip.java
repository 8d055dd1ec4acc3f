/*
 * Static helpers for zip archives and MD5 digests. Extraction streams each entry into a file below
 * an output folder, resolving every entry path through entryFile, which throws if the canonical
 * path leaves that folder. The InputStream version of UnZipFolder also compares each file's CRC-32
 * with the entry's and returns 1 or 0. ZipFolder walks a file or folder recursively, names entries
 * relative to its parent and writes each folder entry before that folder's contents. The MD5
 * helpers return lowercase hex from toHexString.
 */
package com.tellerex.flashcard2.app;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class XZip { 


    /**
     * Lists entries without extracting. inZip keeps folders with the trailing separator removed,
     * showFile keeps files, and the paths stay relative as stored in the archive.
     */
    public static List<File> GetFileList(String zipFileString, boolean inZip, boolean showFile) throws Exception {
        Log.v("XZip", "GetFileList(String)");

        List<File> fileList = new ArrayList<File>();
        ZipInputStream inZip1 = new ZipInputStream(new FileInputStream(zipFileString));
        ZipEntry zipEntry;
        String szName = "";

        while ((zipEntry = inZip1.getNextEntry()) != null) {
            szName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                szName = szName.substring(0, szName.length() - 1);
                File folder = new File(szName);
                if (inZip)
                    fileList.add(folder);
            }
            else {
                File file = new File(szName);
                if (showFile)
                    fileList.add(file);
            }
        }
        inZip1.close();

        return fileList;
    }


    /**
     * Returns a stream over one named entry, read directly from the archive file.
     */
    public static InputStream UpZip(String zipFile, String zipEntryName) throws Exception {
        Log.v("XZip", "UpZip(String, String)");

        ZipFile zipfile = new ZipFile(zipFile);
        ZipEntry zipentry = zipfile.getEntry(zipEntryName);
        return zipfile.getInputStream(zipentry);
    }


    /**
     * Throws on the first error, leaving any files already written. Unlike the InputStream version
     * it checks no CRC.
     */
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        Log.v("XZip", "UnZipFolder(String, String)");
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        ZipEntry zipEntry;
        String szName = "";

        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                //get the folder name without the trailing separator
                szName = szName.substring(0, szName.length() - 1);
                // Throws IOException if the name resolves outside outPathString.
                File folder = entryFile(outPathString, szName);
                folder.mkdirs();

            }
            else {

                File file = entryFile(outPathString, szName);
                // Parent folders are not made here, so a file whose folder entry has not come
                // first makes this throw.
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at the end of the current entry, not of the whole archive.
                while ((len = inZip.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }


    /**
     * Copies inFile to outFile while hashing, closes both streams on every path, and returns the
     * 32-character hex digest, or null on any failure.
     */
    public static String getMD5(InputStream inFile, FileOutputStream outFile) {
        try {
            byte[] buffer = new byte[1024];
            int numRead = 0;

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((numRead = inFile.read(buffer)) != -1) {
                if (numRead > 0) {
                    outFile.write(buffer, 0, numRead);
                    md5.update(buffer, 0, numRead);
                }
            }
            inFile.close();
            outFile.close();
            return toHexString(md5.digest(), "");
        }
        catch (Exception e) {
            try {
                inFile.close();
                outFile.close();
            }
            catch (Exception ex) {}
            return null;
        }
    }


    public static String toMd5(byte[] bytes) {
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            return toHexString(algorithm.digest(), "");
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns 1 when every file is written and its CRC matches, and 0 on the first mismatch or
     * exception. Files written before that stay on disk.
     */
    public static int UnZipFolder(InputStream inZipx, String outPathString) {

        try {
            Log.d("flashcard", "UnZipFolder(InputStream, String)");
            ZipInputStream inZip = new ZipInputStream(inZipx);
            ZipEntry zipEntry;
            String szName = "";

            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    //get the folder name without the trailing separator
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = entryFile(outPathString, szName);
                    folder.mkdirs();

                }
                else {

                    FileOutputStream out = new FileOutputStream(entryFile(outPathString, szName));

                    byte[] buffer = new byte[1024];
                    int len;
                    // Computes CRC-32 over exactly the bytes copied to the file.
                    CheckedInputStream check = new CheckedInputStream(inZip, new CRC32());

                    while ((len = check.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                    out.close();
                    long cks = check.getChecksum().getValue();
                    // Read after the entry's data has been consumed, when the stream has taken in
                    // the entry's stored CRC.
                    long crc = zipEntry.getCrc();
                    if (crc == cks) {
                        Log.d("flashcard", "crc ok");
                    }
                    else {
                        Log.d("flashcard", "crc fail");
                        inZip.close();
                        return 0;
                    }
                }
            }
            inZip.close();
            return 1;
        }
        catch (Exception e) {
            Log.d("flashcard", "UnZipFolder ERROR " + e.getMessage());
            return 0;
        }

    }


    /**
     * For outPathString /data/x and name ../y, the canonical path /data/y does not start with
     * /data/x/, so IOException is thrown. A name that resolves to the base folder itself is
     * accepted.
     */
    private static File entryFile(String outPathString, String szName) throws IOException {
        String basePath = new File(outPathString + File.separator).getCanonicalPath();
        File file = new File(outPathString + File.separator + szName);
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/xy from matching the base /data/x.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new IOException("Zip entry outside target folder: " + szName);
        }
        return file;
    }


    /**
     * s is appended after every byte, the last included; an empty s gives plain hex.
     */
    private static String toHexString(byte[] b, String s) {
        StringBuilder ret = new StringBuilder();
        for (byte aB : b) {
            ret.append(String.format("%02x", aB & 0xFF)).append(s);
        }
        return ret.toString();
    }


    public static void ZipFolder(String srcFileString, String zipFileString) throws Exception {
        Log.v("XZip", "ZipFolder(String, String)");

        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
        File file = new File(srcFileString);
        // Entries are named from the parent folder, so the source's own name is the top-level
        // entry.
        ZipFiles(file.getParent() + File.separator, file.getName(), outZip);
        outZip.finish();
        outZip.close();
    }


    private static void ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputStream) throws Exception {
        Log.v("XZip", "ZipFiles(String, String, ZipOutputStream)");
        // A null stream makes the whole walk write nothing.
        if (zipOutputStream == null)
            return;
        File file = new File(folderString + fileString);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            zipOutputStream.putNextEntry(zipEntry);
            int len;
            byte[] buffer = new byte[4096];
            while ((len = inputStream.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, len);
            }
            // Each file's entry is closed before the next putNextEntry, as ZipOutputStream
            // requires.
            zipOutputStream.closeEntry();
            inputStream.close();

        }
        else {

            String fileList[] = file.list();
            // every folder gets its entry ahead of its files, so UnZipFolder makes it first
            ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.closeEntry();

            for (String aFileList : fileList) {
                // Children are named under this folder's relative path, so the entry layout
                // mirrors the folder tree.
                ZipFiles(folderString, fileString + File.separator + aFileList, zipOutputStream);
            }
        }
    }

    public void finalize() throws Throwable {}

}
