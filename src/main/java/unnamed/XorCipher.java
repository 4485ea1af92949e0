package unnamed;

public final class XorCipher {
  public static String xorEncode(final String code, final String name) {
    String password = name;
    int[] bxopwd = new int[code.length()];
    String stringnew = "";
    String pswtemp = "";
    int i = 0;
    int j = 0;
    while (i < code.length()) {
      if (j == password.length()) {
        j = 0;
      }
      bxopwd[i] = (code.charAt(i) ^ password.charAt(j));
      ++i;
      ++j;
    }
    for (int ii = 0; ii < code.length(); ++ii) {
      if (bxopwd[ii] < 10) {
        pswtemp = new StringBuffer("000").append(bxopwd[ii]).toString();
      }
      else if (bxopwd[ii] < 100) {
        pswtemp = new StringBuffer("00").append(bxopwd[ii]).toString();
      }
      else if (bxopwd[ii] < 1000) {
        pswtemp = new StringBuffer("0").append(bxopwd[ii]).toString();
      }
      stringnew = new StringBuffer(String.valueOf(stringnew)).append(pswtemp).toString();
    }
    return stringnew;
  }
}
