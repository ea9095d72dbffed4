/*
 * Orders one directory listing in place by the playback state's sort type: left as listed, by the
 * digits in each path, or by the File natural ordering. FileBrowser calls it once per folder
 * level.
 */
package app.playback.list;

import app.logging.Logger;
import app.playback2.PlaybackState;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSorter {
    /**
     * The sort key is every digit in the full path joined together. For example,
     * "/b/ch2/part10.mp3" gives 210. A path with no digits gives 0; any number of digits fits.
     */
    private class NumberedName {
        private String name;
        private BigInteger number;

        public NumberedName() {

        }

        /**
         * Copies a parsed entry so the single scratch instance can be parsed again for the next
         * file.
         */
        public NumberedName(NumberedName buffer) {
            name = buffer.name;
            number = buffer.number;
        }

        public void parse(String path) {
            name = path;
            String digits = new String();
            for (int i = 0; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    digits += ch;
                }
            }

            if (digits.length() > 0)
                number = new BigInteger(digits);
            else
                number = BigInteger.ZERO;
        }
    }

    private class NumberComparator implements Comparator<NumberedName> {
        @Override public int compare(NumberedName name1, NumberedName name2) {
            // Only the digit number counts; ties compare equal, and Collections.sort is stable, so
            // tied files keep their listing order.
            return name1.number.compareTo(name2.number);
        }
    }

    private final PlaybackState settings;
    private final NumberComparator comparator = new NumberComparator();

    public FileSorter(PlaybackState settings) {
        this.settings = settings;
    }

    public void sortFiles(File[] files) {
        int type = settings.getSortType();
        switch (type) {
            case 0: { // none
                // nothing
                break;
            }
            // Digits in folder names count too; for example, /b/ch10/part2.mp3 gives 102 and sorts
            // before /b/ch2/part10.mp3 at 210.
            case 2: {// by the digits found in each file path
                List<NumberedName> numbered = new ArrayList<>();
                NumberedName temp = new NumberedName();
                for (int i = 0; i < files.length; i++) {
                    temp.parse(files[i].getAbsolutePath());
                    numbered.add(new NumberedName(temp));
                }

                try {
                    Collections.sort(numbered, comparator);
                } catch (Exception e) {
                    Logger.getInstance().logWarning(e.getMessage());
                    break;
                }

                for (int i = 0; i < files.length; i++) {
                    // The rebuilt File objects carry the absolute paths in sorted order.
                    files[i] = new File(numbered.get(i).name);
                }
                break;
            }

            default: {
                // Any other type, such as 1, orders files by comparing their path names.
                Arrays.sort(files);
            }
        }
    }

}
