/*
 * Static helpers with no shared state: thread naming and a thread dump to the log, list-to-array
 * copies, joining and truncating text, reading a stream fully into a string, a 64-bit string hash,
 * and single-bit reads and writes on a long bitmap. Each method works only on its arguments, so
 * the methods can be called in any order and from any thread.
 */
package com.Sydavio.Core.Utilities;

import com.Sydavio.Core.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JavaUtils {
    public static final String TAG = "JavaUtils";

    /**
     * Logs first, then renames the current thread. A failed rename is logged as a warning rather
     * than passed on to the caller.
     */
    public static final void setCurrentThreadName(String callingClass, String name) {
        Log.i(callingClass, "Setting thread name: " + name);
        try {
            Thread.currentThread().setName(name);
        } catch (Exception e) {
            Log.w(callingClass, "Error setting thread name to " + name);
        }
    }

    /**
     * Logs id, state and name for every live thread, but prints a stack trace only for threads
     * that have at least one frame in a com.Sydavio. class. The inner loop stops at the first such
     * frame.
     */
    public static void logThreadInformation() {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        for (Thread t : map.keySet()) {
            Log.d(TAG, "Id=" + t.getId() + ", State=" + t.getState() + ", Name=" + t.getName());
            boolean foundOne = false;
            StackTraceElement[] ste = t.getStackTrace();
            for (StackTraceElement s : ste) {
                if (s.getClassName().startsWith("com.Sydavio.")) {
                    foundOne = true;
                    break;
                }
            }
            if (foundOne) {
                Log.logStackTrace(TAG, ste);
            }
        }
    }

    /**
     * Unboxes each element in list order, so a null element throws NullPointerException.
     */
    public static long[] createLongArray(List<Long> ids) {
        final int count = ids.size();
        long[] idsArray = new long[count];
        for (int i = 0; i < count; i++) {
            idsArray[i] = ids.get(i);
        }
        return idsArray;
    }

    /**
     * A null or empty iterable gives "". Null elements become "null" through String.valueOf. For
     * example, [1, 2, 3] with ", " gives "1, 2, 3".
     */
    public static String join(Iterable<?> pColl, CharSequence separator) {
        Iterator<?> oIter;
        StringBuilder oBuilder = new StringBuilder();
        if (pColl != null && (oIter = pColl.iterator()).hasNext()) {
            oBuilder.append(String.valueOf(oIter.next()));
            while (oIter.hasNext()) {
                oBuilder.append(separator).append(String.valueOf(oIter.next()));
            }
        }
        return oBuilder.toString();
    }

    /**
     * Copies the array into a list and delegates to the Iterable overload, so both overloads
     * follow the same null and separator rules.
     */
    public static String join(String[] items, String separator) {
        if (items == null || items.length == 0) return "";
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, items);
        return join(list, separator);
    }

    /**
     * When truncation happens, the result is exactly maxLength characters long: a left part, then
     * "...", then the last takeCharsFromRight characters. For example, a 16-character
     * "abcdefghijklmnop" with maxLength 10 and 2 from the right gives "abcde" + "..." + "op". Null
     * and strings that already fit are returned unchanged.
     */
    public static String truncateText(String txtValue, int maxLength, int takeCharsFromRight) {
        if (txtValue != null) {
            int len = txtValue.length();
            if (len > maxLength) {
                txtValue = txtValue.substring(0, maxLength - takeCharsFromRight - 3)
                            + "..." + txtValue.substring(len - takeCharsFromRight, len);
            }
        }
        return txtValue;
    }
    
    public static String truncateText(String txtValue, int maxLength) {
        return truncateText(txtValue, maxLength, 0);
    }

    public static int[] toIntArray(List<Integer> integerList){
        int[] ret = new int[integerList.size()];
        int index = 0;
        for(Integer i : integerList){ ret[index++] = i;
        }
        return ret;
    }
    
    public static String[] toStringArray(ArrayList<String> stringList){
        String[] ret = new String[stringList.size()];
        int index = 0;
        for(String s : stringList){ ret[index++] = s;
        }
        return ret;
    }
    
    /**
     * Decodes the bytes with ByteArrayOutputStream.toString(), which uses the platform default
     * charset. The input stream is left open for the caller to close.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream(is, baos);    
        String s = baos.toString();
        try {
            baos.close();
        } catch (IOException e) {
            Log.w(TAG, "convertStreamToString", e);
        }
        return s;  
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy quietly, so
     * the output holds only what was read up to that point.
     */
    private static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
        }
    }
        
    // djb2 string hash
    public static long djb2Hash(String textToHash) {
      long hash = 5381;
      // Each step computes hash * 33 + char, because the shift by 5 plus hash equals a multiply by
      // 33. The long silently wraps on overflow for longer strings.
      for (int i = 0, len = textToHash.length(); i < len; i++) {
        hash = ((hash << 5) + hash) + textToHash.charAt(i);
      }

      return hash;
    }

    /**
     * The shift uses 1L so that bit numbers 32 to 63 reach the high half of the long.
     */
    public static boolean getBit(long bitMap, int bitNumber) {
        return (bitMap & (1L << bitNumber)) != 0;
    }
    
    public static String newNonNullString(String stringValue) {
        return (stringValue == null) ? "" : stringValue;
    }
    
    /**
     * The mask has only bitIndex set. OR turns that bit on and AND with the inverted mask clears
     * it. For example, setBit(5, 1, true) gives 7 and setBit(5, 0, false) gives 4.
     */
    public static long setBit(long decimalValue, int bitIndex, boolean isBitSet) {
        final long mask = 1L << bitIndex;
        if (isBitSet) {
            return decimalValue | mask;
        } else {
            return decimalValue & ~mask;
        }
    }
    
}
