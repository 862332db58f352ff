package jp.co.ixdadex.healthcare.tensohj.dialog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jUtil;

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

        // zipFilesWithPassword sets the same parameters and also encryption and the password.
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(COMPRESS_METHOD);   // deflate compression
        parameters.setCompressionLevel(COMPRESSION_LEVEL);
        parameters.setEncryptFiles(ENCRYPTDED_FLAG);
        parameters.setAesKeyStrength(AES_MODE);
        parameters.setEncryptionMethod(ENCRYPTION_METHOD);

        try {
            ZipFile zipFile = new ZipFile(zipFileName);

            // An empty targetFileArr adds nothing and still returns true. Directories and files
            // are added through different calls.
            for (File file : targetFileArr) {
                if (file.isDirectory()) {
                    zipFile.addFolder(file, parameters);
                } else {
                    zipFile.addFile(file, parameters);
                }
            }
            // True only if no ZipException was thrown while adding any of the files.
            return true;
        } catch (ZipException e) {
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

        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(COMPRESS_METHOD);   // deflate compression
        parameters.setCompressionLevel(COMPRESSION_LEVEL);
        parameters.setEncryptFiles(ENCRYPTDED_FLAG);
        parameters.setAesKeyStrength(AES_MODE);
        // passwordStr must be non-null. Otherwise toCharArray throws.
        parameters.setPassword(passwordStr.toCharArray()); // set password
        parameters.setEncryptionMethod(ENCRYPTION_METHOD);

        try {
            ZipFile zipFile = new ZipFile(zipFileName);

            for (File file : targetFileArr) {
                if (file.isDirectory()) {
                    zipFile.addFolder(file, parameters);
                } else if (file.exists()) {
                    zipFile.addFile(file, parameters);
                }
            }
            return true;
        } catch (ZipException e) {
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
            ZipFile zipFile = new ZipFile(zipFileName);

            // isEncrypted is true when any entry is encrypted; the password is then required.
            if (zipFile.isEncrypted()) {
                // If passwordStr fails Zip4jUtil.isStringNotNullAndNotEmpty, this throws
                // NullPointerException instead of returning false.
                if (!Zip4jUtil.isStringNotNullAndNotEmpty(passwordStr)) {
                    throw new NullPointerException();
                }
                zipFile.setPassword(passwordStr.toCharArray());
            }

            // The zip file does not run in a thread, so extraction completes before true is
            // returned. A null or invalid output path fails with ZipException.
            zipFile.extractAll(outputPathStr);
        } catch (ZipException e) {
            Logger.logError("ZipException");
            return false;
        }

        return true;
    }
}
