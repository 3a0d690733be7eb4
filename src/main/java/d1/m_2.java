/*
 * Locates a substring inside a CharSequence. A case-sensitive search on a String uses
 * String.indexOf; any other search scans candidate start positions one by one. Each candidate is
 * checked by region comparison: l_2.a when both are Strings, h for other sequences.
 */
package d1;

import range.a_2;
import range.c_2;
import range.d_2;

import y0.i_2;

abstract class m_2 extends l_2 {
   /**
    * Index of the last character, or -1 for an empty sequence.
    */
   public static final int d(CharSequence text) {
      i_2.e(text, "<this>");
      return text.length() - 1;
   }

   public static final int e(CharSequence text, String string, int startIndex, boolean ignoreCase) {
      i_2.e(text, "<this>");
      i_2.e(string, "string");
      return !ignoreCase && text instanceof String ? ((String)text).indexOf(string, startIndex) : findIndex(text, string, startIndex, text.length(), ignoreCase, false);
   }

   // Searches forward, or backward when last is set, for the first index where other matches.
   private static final int findIndex(CharSequence text, CharSequence other, int startIndex, int endIndex, boolean ignoreCase, boolean last) {
      a_2 indices;
      if (!last) {
         indices = new c_2(d_2.a(startIndex, 0), d_2.b(endIndex, text.length()));
      } else {
         indices = d_2.c(d_2.b(startIndex, d(text)), d_2.a(endIndex, 0));
      }

      int index;
      int lastIndex;
      int step;
      if (text instanceof String && other instanceof String) {
         index = indices.a();
         lastIndex = indices.b();
         step = indices.c();
         // Returns -1 when the range is empty for its direction: a positive step with the start
         // past the last index, or a negative step with the last index past the start.
         if ((step <= 0 || index > lastIndex) && (step >= 0 || lastIndex > index)) {
            return -1;
         } else {
            while(true) {
               // Compares the whole of other, from its first character, against text beginning at
               // the candidate index.
               if (l_2.a((String)other, 0, (String)text, index, ((String)other).length(), ignoreCase)) {
                  return index;
               }

               // The equality test comes before stepping, so lastIndex itself is tried and index
               // never moves past it.
               if (index == lastIndex) {
                  break;
               }

               index += step;
            }

            return -1;
         }
      } else {
         index = indices.a();
         lastIndex = indices.b();
         step = indices.c();
         if ((step <= 0 || index > lastIndex) && (step >= 0 || lastIndex > index)) {
            return -1;
         } else {
            while(true) {
               // Same scan as the String branch, for sequences that aren't both Strings.
               if (h(other, 0, text, index, other.length(), ignoreCase)) {
                  return index;
               }

               if (index == lastIndex) {
                  break;
               }

               index += step;
            }

            return -1;
         }
      }
   }

   public static final boolean h(CharSequence text, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
      i_2.e(text, "<this>");
      i_2.e(other, "other");
      // Out-of-range offsets or lengths return false instead of throwing: with a 4-character text,
      // thisOffset 2 and length 3 fail because 2 > 4 - 3.
      if (otherOffset >= 0 && thisOffset >= 0 && thisOffset <= text.length() - length && otherOffset <= other.length() - length) {
         for (int offset = 0; offset < length; offset++) {
            // Each character pair goes to b_2.a together with ignoreCase, and the first false
            // result ends the check.
            if (!b_2.a(text.charAt(thisOffset + offset), other.charAt(otherOffset + offset), ignoreCase)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
