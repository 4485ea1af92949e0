/*
 * XORs each character of code with the key, reusing the key from its start when it runs out. Each
 * result under 1000 is written as a four-digit zero-padded decimal, so "7" becomes "0007". A
 * non-empty code with an empty key throws StringIndexOutOfBoundsException.
 */
package unnamed;

public final class XorCipher {
  public static String xorEncode(final String code, final String key) {
    int[] xored = new int[code.length()];
    String result = "";
    String digits = "";
    int i = 0;
    int j = 0;
    while (i < code.length()) {
      if (j == key.length()) {
        j = 0;
      }
      xored[i] = (code.charAt(i) ^ key.charAt(j));
      ++i;
      ++j;
    }
    for (int ii = 0; ii < code.length(); ++ii) {
      if (xored[ii] < 10) {
        digits = new StringBuffer("000").append(xored[ii]).toString();
      }
      else if (xored[ii] < 100) {
        digits = new StringBuffer("00").append(xored[ii]).toString();
      }
      else if (xored[ii] < 1000) {
        digits = new StringBuffer("0").append(xored[ii]).toString();
      }
      result = new StringBuffer(result).append(digits).toString();
    }
    return result;
  }
}
