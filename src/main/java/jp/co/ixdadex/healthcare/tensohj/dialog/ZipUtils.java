package jp.co.ixdadex.healthcare.tensohj.dialog;

import c.a.a.e.m;

import java.io.File;
import java.util.ArrayList;

/**
 * zip and unzip files.
 */
public final class ZipUtils {

    /**
     * zip file.
     *
     * @param zipFileName   absolute path of zip file.
     * @param targetFileArr files in the zip file.
     * @return true: succeed.
     */
    public static boolean zipFiles(String zipFileName, File... targetFileArr) {
        int COMPRESS_METHOD = 8;
        int COMPRESSION_LEVEL = 5;
        boolean ENCRYPTDED_FLAG = false;
        int AES_MODE = 3;
        int ENCRYPTION_METHOD = 0;

        // zipFilesWithPassword sets the same fields except c and f.
        m parameters = new m();
        parameters.a = COMPRESS_METHOD;              // deflate compression
        parameters.b = COMPRESSION_LEVEL;
        parameters.c = ENCRYPTDED_FLAG;
        parameters.g = AES_MODE;
        parameters.d = ENCRYPTION_METHOD;

        try {
            c.a.a.a.c_2 zipFile = new c.a.a.a.c_2(zipFileName);

            // An empty targetFileArr adds nothing and still returns true. Directories and files
            // are added through different calls.
            for (File file : targetFileArr) {
                if (file.isDirectory()) {
                    zipFile.a(file, parameters);
                } else {
                    zipFile.b(file, parameters);
                }
            }
            // True only if no c.a.a.c.a_2 was thrown while adding any of the files.
            return true;
        } catch (c.a.a.c.a_2 e) {
            Logger.logError("ZipException");
            return false;
        }
    }

    /**
     * zip file with password.
     *
     * @param zipFileName   absolute path of zip file.
     * @param passwordStr   password.
     * @param targetFileArr files in the zip file.
     * @return true: succeed.
     */
    public static boolean zipFilesWithPassword(String zipFileName, String passwordStr, File... targetFileArr) {
        int COMPRESS_METHOD = 8;
        int COMPRESSION_LEVEL = 5;
        boolean ENCRYPTDED_FLAG = true;
        int AES_MODE = 3;
        int ENCRYPTION_METHOD = 0;

        m parameters = new m();
        parameters.a = COMPRESS_METHOD;              // deflate compression
        parameters.b = COMPRESSION_LEVEL;
        parameters.c = ENCRYPTDED_FLAG;
        parameters.g = AES_MODE;
        // passwordStr must be non-null. Otherwise toCharArray throws.
        parameters.f = passwordStr.toCharArray(); // set password
        parameters.d = ENCRYPTION_METHOD;

        try {
            c.a.a.a.c_2 zipFile = new c.a.a.a.c_2(zipFileName);

            for (File file : targetFileArr) {
                if (file.isDirectory()) {
                    zipFile.a(file, parameters);
                } else if (file.exists()) {
                    zipFile.b(file, parameters);
                }
            }
            return true;
        } catch (c.a.a.c.a_2 e) {
            Logger.logError("ZipException");
            return false;
        }
    }

    /**
     * extract file from zip
     *
     * @param zipFileName   absolute path of zip file.
     * @param outputPathStr output file path.
     * @param passwordStr   the password for the zip file.
     * @return true: succeed.
     */
    public static boolean unzipFile(String zipFileName, final String outputPathStr, String passwordStr) {
        try {
            c.a.a.a.c_2 zipFile = new c.a.a.a.c_2(zipFileName);

            // When zipFile.a is null, zipFile.a() is called once. If it is still null, that is
            // reported as a_2.
            if (zipFile.a == null) {
                zipFile.a();
                if (zipFile.a == null) {
                    throw new c.a.a.c.a_2("Zip Model is null");
                }
            }
            if (zipFile.a.b == null || zipFile.a.b.a == null) {
                throw new c.a.a.c.a_2("invalid zip file");
            }

            ArrayList headerList = zipFile.a.b.a;
            for (int i = 0; i < headerList.size(); i++) {
                c.a.a.e.f fileHeader = (c.a.a.e.f) headerList.get(i);
                // The scan stops at the first header with t set. zipFile.b then requires a
                // password.
                if (fileHeader != null && fileHeader.t) {
                    zipFile.b = true;
                    break;
                }
            }

            if (zipFile.b) {
                // If passwordStr fails c.a.a.h.e.a, this throws NullPointerException instead of
                // returning false.
                if (!c.a.a.h.e.a(passwordStr)) {
                    throw new NullPointerException();
                }
                zipFile.a(passwordStr.toCharArray());
            }

            if (!c.a.a.h.e.a(outputPathStr)) {
                throw new c.a.a.c.a_2("output path is null or invalid");
            }
            c.a.a.h.e.b(outputPathStr);

            if (zipFile.a == null) {
                zipFile.a();
            }

            if (zipFile.a == null) {
                throw new c.a.a.c.a_2("Internal error occurred when extracting zip file");
            }
            // Rejects the call when the monitor's a is already 1. This method sets that value
            // itself before extracting.
            if (zipFile.c_4.a == 1) {
                throw new c.a.a.c.a_2("invalid operation - Zip4j is in busy state");
            }

            final c.a.a.g.a_2 fileExtractor = new c.a.a.g.a_2(zipFile.a);

            final c.a.a.f.a_2 progressMonitor = zipFile.c_4;
            boolean runInThread = zipFile.d;

            c.a.a.e.b_2 centralDirectory = fileExtractor.a.b;
            if (centralDirectory != null && centralDirectory.a != null) {
                final ArrayList fileHeaders = centralDirectory.a;

                progressMonitor.c = 1;
                progressMonitor.b = c.a.a.g.a_2.a(fileHeaders);
                progressMonitor.a = 1;

                // When run in a thread, the method returns true before extraction finishes. Errors
                // inside the thread are only logged.
                if (runInThread) {
                    // extract on a background thread
                    new Thread("Zip4j") {

                        @Override
                        public void run() {
                            try {
                                fileExtractor.a(fileHeaders, null, progressMonitor, outputPathStr);
                            } catch (Exception e) {
                                Logger.logError("ZipException");
                            }
                        }
                    }.start();
                } else {
                    // In this branch, extraction completes before true is returned.
                    fileExtractor.a(fileHeaders, null, progressMonitor, outputPathStr);
                }
            } else {
                throw new c.a.a.c.a_2("invalid central directory in zipModel");
            }
        } catch (c.a.a.c.a_2 e) {
            Logger.logError("ZipException");
            return false;
        }

        return true;
    }
}
