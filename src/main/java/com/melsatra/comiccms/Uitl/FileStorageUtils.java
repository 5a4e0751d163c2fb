package com.melsatra.comiccms.Uitl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileStorageUtils {
    private static final Pattern CHUNK = Pattern.compile("\\d+|\\D+");
    private final File root;

    public FileStorageUtils(Context context) {
        root = context.getFilesDir();
    }

    public boolean isFileExists(String path) {
        return new File(root, path).exists();
    }

    public String readFile(String path) {
        File file = new File(root, path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean writeFile(String path, String content) {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean deleteFile(String path) {
        return new File(root, path).delete();
    }

    public void deleteDir(String path) {
        delete(new File(root, path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    public List<String> getDirListByTime(String dir, boolean ascending) {
        return list(dir, Comparator.comparingLong(File::lastModified), ascending);
    }

    public List<String> getDirListByNumber(String dir, boolean ascending) {
        return list(dir, (a, b) -> compareNatural(a.getName(), b.getName()), ascending);
    }

    private List<String> list(String dir, Comparator<File> order, boolean ascending) {
        File[] files = new File(root, dir).listFiles();
        List<String> names = new ArrayList<>();
        if (files == null) return names;
        Arrays.sort(files, ascending ? order : order.reversed());
        for (File f : files) names.add(f.getName());
        return names;
    }

    private static int compareNatural(String a, String b) {
        Matcher ma = CHUNK.matcher(a), mb = CHUNK.matcher(b);
        while (ma.find() && mb.find()) {
            String ca = ma.group(), cb = mb.group();
            int c;
            if (Character.isDigit(ca.charAt(0)) && Character.isDigit(cb.charAt(0))) {
                String na = ca.replaceFirst("^0+(?=.)", ""), nb = cb.replaceFirst("^0+(?=.)", "");
                c = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
            } else {
                c = ca.compareTo(cb);
            }
            if (c != 0) return c;
        }
        return a.length() - b.length();
    }

    public int getDirCountInDirRecursive(String dir) {
        return countDirs(new File(root, dir));
    }

    private static int countDirs(File dir) {
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) return 0;
        int count = children.length;
        for (File child : children) count += countDirs(child);
        return count;
    }
}
