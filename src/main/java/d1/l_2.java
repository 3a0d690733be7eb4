/*
 * Case-aware string helpers: region comparison, replacement of every occurrence of a substring,
 * and a variant that fills in a left-out ignoreCase.
 */
package d1;

import range.d_2;

import y0.i_2;

abstract class l_2 extends k_2 {
   public static final boolean a(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
      i_2.e(text, "<this>");
      i_2.e(other, "other");
      // Case-sensitive comparison takes the plain regionMatches overload; otherwise the ignoreCase
      // overload is used.
      return !ignoreCase ? text.regionMatches(thisOffset, other, otherOffset, length) : text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
   }

   public static final String b(String text, String oldValue, String newValue, boolean ignoreCase) {
      i_2.e(text, "<this>");
      i_2.e(oldValue, "oldValue");
      i_2.e(newValue, "newValue");
      int index = m_2.e(text, oldValue, 0, ignoreCase);
      String result = text;
      if (index >= 0) {
         int oldLength = oldValue.length();
         // Advance by at least one character so an empty oldValue cannot loop forever.
         int searchStep = d_2.a(oldLength, 1);
         // Capacity is sized for a single replacement, and the builder grows if more matches
         // follow. A negative sum means int overflow, reported as OutOfMemoryError.
         int resultLength = text.length() - oldLength + newValue.length();
         if (resultLength < 0) {
            throw new OutOfMemoryError();
         }

         StringBuilder builder = new StringBuilder(resultLength);
         int copiedUpTo = 0;

         // Example: replacing "." with "/" in "a.b.c" finds index 1, appends "a/" and sets
         // copiedUpTo to 2. It then finds 3, appends "b/" and sets copiedUpTo to 4. The next
         // search returns -1, ending the loop, and appending the tail "c" gives "a/b/c".
         do {
            builder.append(text, copiedUpTo, index).append(newValue);
            copiedUpTo = index + oldLength;
            // A match at the very end, possible with an empty oldValue, leaves nothing further to
            // search.
            if (index >= text.length()) {
               break;
            }

            index = m_2.e(text, oldValue, index + searchStep, ignoreCase);
         } while(index > 0);

         builder.append(text, copiedUpTo, text.length());
         String built = builder.toString();
         i_2.d(built, "toString(...)");
         result = built;
      }

      return result;
   }

   // Default-argument variant: bit 4 of the mask means ignoreCase was left out.
   public static String c(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
      if ((mask & 4) != 0) {
         ignoreCase = false;
      }

      return b(text, oldValue, newValue, ignoreCase);
   }
}
