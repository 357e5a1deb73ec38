/*
 * Robolectric tests for save-data archiving. CacheManager records and lists the app's data paths,
 * ArchiveTask zips them and ArchiveListTask lists the archives. ZipUtils restores them,
 * ClearCacheTask deletes data, and saveRecord keeps a JSON record. Files go under emulated
 * external storage, and setUp puts the shared CacheManager back into default mode.
 */
package com.talvovo.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.talvovo.model.FileInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {

    private Application app;
    private String pkg;
    private String files;
    private CacheManager cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // The app's external files folder, relative to external storage, under which every test's
        // save data sits.
        files = "/Android/data/" + pkg + "/files";
        cache = CacheManager.getInstance();
        cache.init(app);
        // CacheManager is a singleton, so file-list mode left on by one test is switched off here.
        cache.setFileListMode(false);
    }

    private static File write(String path, String text) throws Exception {
        // Paths starting with /Android are placed under emulated external storage; any other path
        // is taken as absolute.
        File file = path.startsWith("/Android") ? new File(Environment.getExternalStorageDirectory(), path)
                : new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static <T> T finish(AsyncTask<?, ?, T> task) throws Exception {
        // get blocks until the background work ends; idling then delivers the task's main-thread
        // callbacks.
        T result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void recordedPathsAreKeptOnceAndListedWithoutLibCacheOrRepeats() throws Exception {
        // A separate instance writes the record, so the fresh instance below must read the list
        // back from the file.
        CacheManager first = new CacheManager();
        first.init(app);
        String lib = "/data/data/" + pkg + "/lib/libgame.so";
        String cacheLine = "/data/data/" + pkg + "/cache/tmp";
        for (String path : Arrays.asList(files + "/a.sav", files + "/b.sav", files + "/a.sav", lib, cacheLine)) {
            first.addCachePath(path);
        }
        File record = cache.getRecordFile(app);
        // The record sits in the package's folder under the cache dir, named after the package
        // with a .shiba extension.
        assertEquals(new File(cache.getCacheDir(), pkg + "/" + pkg + ".shiba"), record);
        // The repeated a.sav is stored once, while the lib and cache paths are still recorded.
        assertEquals(files + "/a.sav\n" + files + "/b.sav\n" + lib + "\n" + cacheLine + "\n", read(record));

        try (FileOutputStream out = new FileOutputStream(record, true)) {
            // Appending b.sav by hand checks that listing itself drops repeats, not only
            // addCachePath.
            out.write((files + "/b.sav\n").getBytes());
        }
        CacheManager fresh = new CacheManager();
        fresh.init(app);
        fresh.setFileListMode(true);
        // Listing keeps the recording order and leaves out the lib path, the cache path and the
        // appended repeat.
        assertEquals(Arrays.asList(files + "/a.sav", files + "/b.sav"), fresh.getCacheList(app));
    }

    @Test
    public void fileListModeWithoutRecordGivesEmptyListAndToast() {
        cache.setFileListMode(true);
        assertTrue(cache.getCacheList(app).isEmpty());
        // With no record, file-list mode gives an empty list and a toast asking the user to view
        // the data to archive first.
        assertEquals("请先查看需要存档的信息！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultModeListsFilesUnderExternalFilesDir() throws Exception {
        write(files + "/a.sav", "a");
        write(files + "/slot/b.sav", "b");
        write("/Android/data/other.app/files/c.sav", "c");
        List<String> list = cache.getCacheList(app);
        Collections.sort(list);
        // Default mode walks the files folder recursively, including slot/, and ignores other
        // packages. Sorting removes any dependence on walk order.
        assertEquals(Arrays.asList(files + "/a.sav", files + "/slot/b.sav"), list);
    }

    @Test
    public void archiveZipsEntriesUnderTheirAndroidNamesAndSkipsMissingOnes() throws Exception {
        write(files + "/a.sav", "alpha");
        write(files + "/slot/b.sav", "beta");
        File archive = cache.getArchiveFile(pkg, "save1");
        final FileInfo[] archived = new FileInfo[1];
        // A folder entry must contribute its files, and a missing path is skipped rather than
        // failing the archive.
        ArrayList<String> entries = new ArrayList<>(Arrays.asList(files + "/a.sav", files + "/slot", files + "/gone.sav"));
        finish(new ArchiveTask(app, archive.getAbsolutePath(), entries, new ArchiveTask.ArchiveListener() {
            @Override
            public void onArchived(FileInfo fileInfo) {
                archived[0] = fileInfo;
            }

            @Override
            public void onProgress(Long progress, Long total) {
            }
        }).execute());

        assertEquals("save1", archived[0].label);
        assertEquals(archive.getAbsolutePath(), archived[0].path);
        // The note must be two digits, slash, two digits, space, two digits, colon, two digits.
        assertTrue(archived[0].note.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(2, zip.size());
            // Entry names are the full paths without the leading slash, starting at Android/.
            ZipEntry a = zip.getEntry(files.substring(1) + "/a.sav");
            ZipEntry b = zip.getEntry(files.substring(1) + "/slot/b.sav");
            assertEquals("alpha", new String(zip.getInputStream(a).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("beta", new String(zip.getInputStream(b).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private List<String> listArchives() throws Exception {
        final List<String> labels = new ArrayList<>();
        // The listener gets all archives in one list; labels are sorted because directory order is
        // not fixed.
        finish(new ArchiveListTask(app, list -> {
            for (FileInfo info : list) {
                labels.add(info.label + "|" + info.path);
            }
        }).execute(pkg));
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void listShowsOnlyArchiveFilesOfThePackage() throws Exception {
        // Removing the package folder first covers listing before any archive exists.
        new File(cache.getCacheDir(), pkg).delete();
        assertTrue(listArchives().isEmpty());

        File one = write(cache.getArchiveFile(pkg, "one").getAbsolutePath(), "1");
        File two = write(cache.getArchiveFile(pkg, "two").getAbsolutePath(), "2");
        // A non-archive file in the same folder must stay out of the list.
        write(new File(cache.getCacheDir(), pkg + "/notes.txt").getAbsolutePath(), "x");
        assertEquals(Arrays.asList("one|" + one.getAbsolutePath(), "two|" + two.getAbsolutePath()), listArchives());
    }

    /**
     * Keeps the last progress values and how unzip ended: the archive path on success or the word
     * failed.
     */
    private static class Unzipped implements ZipProgressListener {
        long progress;
        long total;
        String result;

        @Override
        public void onProgress(Long progress, Long total) {
            this.progress = progress;
            this.total = total;
        }

        @Override
        public void onComplete(String dir) {
            result = dir;
        }

        @Override
        public void onFailed() {
            result = "failed";
        }
    }

    @Test
    public void unzipRestoresEachEntryOverWhatIsThere() throws Exception {
        File a = write(files + "/a.sav", "alpha");
        File b = write(files + "/slot/b.sav", "beta");
        File archive = cache.getArchiveFile(pkg, "save");
        finish(new ArchiveTask(app, archive.getAbsolutePath(),
                new ArrayList<>(Arrays.asList(files + "/a.sav", files + "/slot/b.sav")), null).execute());
        write(files + "/a.sav", "changed");
        b.delete();

        Unzipped unzipped = new Unzipped();
        assertTrue(ZipUtils.unzip(app, archive.getAbsolutePath(), unzipped));
        assertEquals("alpha", read(a));
        assertEquals("beta", read(b));
        // Both values are 9, the bytes of alpha plus beta, so progress counts uncompressed bytes.
        assertEquals(9L, unzipped.total);
        assertEquals(9L, unzipped.progress);
        assertEquals(archive.getAbsolutePath(), unzipped.result);

        File outside = new File(Environment.getExternalStorageDirectory().getParentFile(), "outside.sav");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
            // The entry climbs out of external storage with ../. It must not be written there, yet
            // unzip still returns true.
            zos.putNextEntry(new ZipEntry("Android/../../outside.sav"));
            zos.write("x".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(ZipUtils.unzip(app, archive.getAbsolutePath(), unzipped));
        assertFalse(outside.exists());
    }

    @Test
    public void unzipOfAFileThatIsNoZipFails() throws Exception {
        File bad = write(cache.getArchiveFile(pkg, "bad").getAbsolutePath(), "not a zip");
        Unzipped unzipped = new Unzipped();
        // Data that is not a zip makes unzip return false and call onFailed.
        assertFalse(ZipUtils.unzip(app, bad.getAbsolutePath(), unzipped));
        assertEquals("failed", unzipped.result);
    }

    private boolean clear(ArrayList<String> paths) throws Exception {
        final boolean[] cleared = new boolean[1];
        // The task finishes, including its callback, before the flag is read.
        finish(new ClearCacheTask(app, paths, isOK -> cleared[0] = isOK).execute());
        return cleared[0];
    }

    @Test
    public void clearInFileListModeDeletesOnlyTheListedPaths() throws Exception {
        File a = write(files + "/a.sav", "a");
        File b = write(files + "/slot/b.sav", "b");
        File keep = write(files + "/keep.sav", "k");
        cache.setFileListMode(true);
        // In file-list mode only the listed file and folder, with the folder's contents, are
        // deleted; keep.sav stays.
        assertTrue(clear(new ArrayList<>(Arrays.asList(files + "/a.sav", files + "/slot"))));
        assertFalse(a.exists());
        assertFalse(b.getParentFile().exists());
        assertTrue(keep.exists());
    }

    @Test
    public void clearInDefaultModeDeletesTheWholeFilesFolder() throws Exception {
        write(files + "/a.sav", "a");
        write(files + "/slot/b.sav", "b");
        File other = write("/Android/data/other.app/files/c.sav", "c");
        assertTrue(clear(new ArrayList<>(Arrays.asList(files + "/a.sav"))));
        // Default mode ignores the given paths and removes the whole files folder, leaving other
        // packages alone.
        assertFalse(cache.getExternalFilesDir(app).exists());
        assertTrue(other.exists());

        write(files + "/a.sav", "a");
        // clearAll must remove the files folder without going through a task.
        cache.clearAll(app);
        assertFalse(cache.getExternalFilesDir(app).exists());
    }

    @Test
    public void saveRecordAddsThenReplacesThisPackageBesideOthers() throws Exception {
        // record.data holds a JSON array with one object per package; entries of other packages
        // share it.
        File file = new File(cache.getCacheDir(), "record.data");
        write(file.getAbsolutePath(), "[{\"packageName\":\"other.app\",\"appName\":\"Other\",\"archiveFlag\":0}]");
        cache.saveRecord(app);
        JSONArray first = new JSONArray(read(file));
        assertEquals(2, first.length());
        assertEquals("other.app", first.getJSONObject(0).getString("packageName"));
        JSONObject mine = first.getJSONObject(1);
        assertEquals(pkg, mine.getString("packageName"));
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()), mine.getString("appName"));
        assertEquals(app.getPackageManager().getPackageInfo(pkg, 0).versionCode, mine.getInt("versionCode"));
        // The new entry is appended after the existing one with this app's label, version code,
        // archiveFlag 1 and a positive startTime.
        assertEquals(1, mine.getInt("archiveFlag"));
        assertTrue(mine.getLong("startTime") > 0);

        // The short sleep lets the second startTime be larger than the first.
        Thread.sleep(5);
        cache.saveRecord(app);
        JSONArray second = new JSONArray(read(file));
        // Saving again replaces this package's entry instead of adding one, and leaves the other
        // entry unchanged.
        assertEquals(2, second.length());
        assertEquals("Other", second.getJSONObject(0).getString("appName"));
        assertTrue(second.getJSONObject(1).getLong("startTime") > mine.getLong("startTime"));
    }
}
