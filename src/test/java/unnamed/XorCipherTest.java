/*
 * Each XOR value is written as four zero-padded digits, and the third character reuses the key
 * character k.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class XorCipherTest {
    @Test
    public void encodesEachCharAsFourDigitsWithTheKeyCycled() {
        // 'a'^'k'=10, 'b'^'m'=15, 'c'^'k'=8
        assertEquals("001000150008", XorCipher.xorEncode("abc", "km"));
    }
}
