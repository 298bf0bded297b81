/*
 * Static helpers for files: building the external storage root path, reading a file's last line,
 * checking whether a directory or an entry inside it exists, and deleting a file tree.
 * readLastLine and the delete helpers report failures as an empty string or false instead of
 * throwing.
 */
package jp.valroto.sdk.file;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import jp.valroto.sdk.StringUtils;

public class FileUtils {

    public static String getExternalDir(){
        File externalDir = Environment.getExternalStorageDirectory();
        // The trailing slash lets callers append a relative name directly; a root path P becomes
        // P/.
        return externalDir.getPath() + "/";
    }

    /**
     * Reads every line and keeps only the last one, so for the content "a\nb\n" it returns "b"; an
     * empty file and any read error both give "".
     */
    public static String readLastLine(File file){
        String str = "";
        String lastLine = "";
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
            while (true) {
                str = bufferedreader.readLine();
                if (str == null) {
                    break;
                }
                lastLine = str;
            }
            //ファイルはtryを出るときにクローズ
            return lastLine;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The root must exist. An empty remoteDir means only the root is checked; otherwise remoteDir
     * is resolved relative to rootPath, not to the working directory.
     */
    public static boolean fileExists(String rootPath, String remoteDir) {
        if (StringUtils.isEmpty(rootPath)) return false;
        File dirFile = new File(rootPath);
        if (!dirFile.exists()) return false;
        if (StringUtils.isEmpty(remoteDir)) return true;
        File remoteFile = new File(rootPath, remoteDir);
        return remoteFile.exists();
    }
    /**
     * Recursively remove a given file or directories
     * @param file The file to remove
     * @return true if the file or directory is gone, false otherwise.
     */
    public static boolean deleteRecursively(File file){
        if ( !file.exists()) return false;
        try{
            if(file.isFile()) return file.delete();
            if(file.isDirectory()) {
                File[] list = file.listFiles();
                // The results of the child deletions are ignored, and the final delete of the
                // directory reveals whether they worked; if listFiles returns null, the loop
                // throws and the catch returns false.
                for(File f : list) deleteRecursively(f);
            }
            // The directory itself goes last, once its content is gone; a child left behind makes
            // this fail.
            return file.delete();
        } catch(Exception e){
            return false;
        }
    }
    public static boolean deleteInDir(String path, String remoteDirName) {
        // Both names are required, so an empty remoteDirName never leads to deleting path itself;
        // the entry must also exist before deletion is tried.
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(remoteDirName)) return false;
        if (!fileExists(path, remoteDirName)) return false;
        try{
            File dirToDelete = new File(path, remoteDirName);
            return deleteRecursively(dirToDelete);
        } catch (Exception e){
            return false;
        }
    }
}
