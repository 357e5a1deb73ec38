/*
 * Writes lists of storage paths into a zip stream and restores a zip's entries to their original
 * places. zipFiles names each entry relative to the storage root, or keeps a data path as given;
 * it writes plain files and recurses into folders. unzip does the reverse. Entries starting with
 * Android go to external storage and those starting with data to the data path. It reports bytes
 * written against totalSize through the ZipProgressListener.
 */
package com.talvovo.archive;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩和解压缩工具类
 * zip文件压缩和解压缩
 **/
public class ZipUtils {

    /**
     *
     * 获取zip内文件解压后的总大小
     *
     * @return long
     */
    static long totalSize(ZipFile zipFile) {

        // Counts every entry, including those unzip skips, so the running byte count can finish
        // below this total.
        long size = 0;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            size += entry.getSize();
        }
        return size;
    }


    /**
     *
     * 压缩文件或文件夹
     *  @param zos 压缩文件的输出流
     * @param fileNames List<String>
     * @param zipProgressListener 进度回调
     */
    public static  void zipFiles(ZipOutputStream zos, List<String> fileNames, ZipProgressListener zipProgressListener) throws IOException {

        // Each name is a path relative to the storage root or a /data path; empty names and
        // missing files are skipped.
        for( String fileName : fileNames) {
            if( TextUtils.isEmpty( fileName )){
                continue;
            }
            String entryName = fileName;
            // The leading slash is dropped so the entry name is relative, e.g.
            // /Android/data/p/files/a.txt becomes Android/data/p/files/a.txt.
            if( fileName.startsWith("/") ) {
                entryName= fileName.substring(1);
            }
            System.out.println("zipFile 1: " + fileName);

            // archive 文件，加上主目录 /sdcard/
            fileName = entryName.startsWith("data") ? fileName : new File(Environment.getExternalStorageDirectory(), entryName).getAbsolutePath();
            System.out.println("zipFile 2: " + fileName);

            // Example: /data/data/p/f is read from that absolute path but stored as data/data/p/f;
            // other names are read from under the storage root.
            File target = new File(fileName);
            if( !target.exists()) {
                continue;
            }
            if (!target.isDirectory()) {
                // 写入到zip文件，去掉主目录
                zos.putNextEntry(new ZipEntry(entryName));
                FileInputStream in = new FileInputStream(target);
                try {
                    int count;
                    byte[] buffer = new byte[128 * 1024];
                    while ((count = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                    // 关闭当前条目，zip输出流由调用方关闭
                    zos.closeEntry();
                } finally {
                    // 出错时也关闭输入流
                    in.close();
                }
            } else {
                // Child paths have the storage root stripped, so the recursive call rebuilds the
                // same entry names. A child under /data keeps its full path and is again treated
                // as a data path. Folders get no entry of their own, so empty folders are not
                // stored.
                File[] files = target.listFiles();
                List<String> childs = new ArrayList<>();
                for( File f : files ) {
                    childs.add( f.getAbsolutePath().replace(
                            Environment.getExternalStorageDirectory().getAbsolutePath(),
                            "")
                    );
                }
                zipFiles(zos, childs, zipProgressListener);
            }
        }
    }


    /**
     * <p>
     * 解压zip到原始位置
     * </p>
     *
     * @param context
     * @param zipPath              待解压缩的zip路径
     * @param zipProgressListener  进度回调
     */
    @SuppressWarnings("rawtypes")
    public static boolean unzip(Context context, String zipPath, ZipProgressListener zipProgressListener) {
        // Declared outside the try so finally can close whatever was open when an error hit.
        BufferedInputStream bin = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        ZipFile zf = null;
        try {
            File zipFile = new File(zipPath);
            zf = new ZipFile(zipFile);

            // The byte count accumulates across all entries, not per entry.
            long totalSize = totalSize(zf);
            File parent = null;
            File tmpFile;
            long readLen = 0;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            int count;
            byte[] buffer;
            ZipEntry entry;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (entry.isDirectory()) {
                    // 文件夹，暂不解压
                    continue;
                }
                System.out.println("解压文件名：" + entry.getName());
                buffer = new byte[128 * 1024];
                tmpFile = null;
                File folder = null;
                if (entry.getName().startsWith("Android")) {
                    // 缓存文件，解压到根目录
                    tmpFile = new File(Environment.getExternalStorageDirectory(), entry.getName());
                    folder = new File(Environment.getExternalStorageDirectory(), "Android");
                } else if (entry.getName().startsWith("data")) {
                    // 数据文件，解压到原始目录
                    tmpFile = new File(entry.getName());
                    folder = new File("data");
                }
                // Canonical paths resolve .. segments and links, so a name like Android/../x lands
                // outside <root>/Android and is skipped. The trailing separator also keeps a
                // sibling such as AndroidX from matching.
                if (tmpFile == null || !tmpFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    // 前缀不明或路径跳出所属目录的条目，不解压
                    continue;
                }
                // Creates the destination folder chain before writing.
                tmpFile.getParentFile().mkdirs();
                bin = new BufferedInputStream(zf.getInputStream(entry));
                // An existing file is overwritten in place; only a missing one is created first.
                if( !tmpFile.exists()) {
                    parent = tmpFile.getParentFile();
                    // 判断目标文件所在目录是否存在
                    if (!parent.exists()) {
                        // 如果目标文件所在的目录不存在，则创建父目录
                        parent.mkdirs();
                    }
                    System.out.println("解压位置：" + tmpFile.getAbsolutePath());
                    tmpFile.createNewFile();
                }

                // 写入文件
                out = new FileOutputStream(tmpFile);
                bos = new BufferedOutputStream(out);

                // 读取zip条目
                while ((count = bin.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                    readLen += count;
                    // Reported after every chunk with the running total across entries; e.g. two
                    // 100-byte entries report up to 100, then up to 200, of 200.
                    zipProgressListener.onProgress(readLen, totalSize);
                }
                bos.flush();
                bos.close();
                // Per-entry streams are closed here; after an exception the finally block closes
                // whatever was last opened.
                bin.close();

            }

            zf.close();
            // onComplete receives the zip's own path, not an output folder.
            zipProgressListener.onComplete(zipFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            // Failure goes to the listener and back as false; entries already written stay on
            // disk.
            zipProgressListener.onFailed();
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when no exception occurred, since the catch returns false.
        return true;
    }
}
